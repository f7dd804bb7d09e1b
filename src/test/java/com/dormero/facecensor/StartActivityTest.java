/*
 * Starts StartActivity with storage granted and checks its first screen: the main menu fragment
 * with all four of its buttons visible inside the frame, and an AdView as the first child of the
 * visible adview layout.
 */
package com.dormero.facecensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.dormero.facecensor.screen.MainFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startShowsMainMenuAndBanner() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted before the activity is built, so it does not ask for it and shows the
        // menu at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        View frame = activity.findViewById(R.id.frame);
        // The buttons are looked up inside the frame, so each must belong to the shown fragment's
        // layout.
        for (int id : new int[]{R.id.takePhoto, R.id.openGallery, R.id.openVideo, R.id.upgrade})
            assertEquals(View.VISIBLE, frame.findViewById(id).getVisibility());
        LinearLayout adview = activity.findViewById(R.id.adview);
        assertEquals(View.VISIBLE, adview.getVisibility());
        assertTrue(adview.getChildAt(0) instanceof AdView);
    }
}
