/*
 * Checks, through Robolectric, how StartActivity and SplashActivity route the user: permission
 * requests and their request codes, the gallery, video and camera pickers, shared and viewed
 * intents, the purchase that turns ads off, and leaving the main menu. Every test begins with
 * storage granted and the storage folders set up by the @Before method, so a test that needs a
 * denial calls denyPermissions itself. Activities are built with setup(), and the main looper is
 * idled so that work the screen posts, such as fragment changes, has run before anything is
 * asserted. Other apps that answer intents are faked by adding components and intent filters to
 * the shadow package manager.
 */
package com.dormero.facecensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dormero.facecensor.billing.BillingManager;
import com.dormero.facecensor.imaging.SettingsStore;
import com.dormero.facecensor.screen.CensorFragment;
import com.dormero.facecensor.screen.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application Robolectric creates for each test; permissions granted or denied through its
     * shadow are what the activities see when they check.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        // Runs before every test, so each one starts with storage allowed; a later denyPermissions
        // in a test overrides it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Host.prepareStorage points external storage at the Pictures folder's parent and clears
        // FileProvider's cached roots, so provider uris are built from this test's folders and not
        // from those of an earlier test.
        Host.prepareStorage();
    }

    private StartActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // those steps posted, such as the first fragment change.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private StartActivity start() {
        // A plain intent with no action or data, which leaves the screen on the main menu.
        return start(new Intent(app, StartActivity.class));
    }

    /** Makes an activity in another app answer intents of this action on content uris. */
    private void install(String action) throws Exception {
        // The component name comes from the action with dots turned into underscores, so
        // android.intent.action.PICK gives com.other.android_intent_action_PICK, and each
        // installed action gets its own fake activity.
        ComponentName component = new ComponentName("com.other", "com.other." + action.replace('.', '_'));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches only content uris, which is the scheme of the MediaStore uris the
        // pickers send as data.
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets its posted effects, such as toasts, permission requests and
        // started activities, happen before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri editorUri(StartActivity activity) {
        // Fails here if the screen is not the editor; otherwise returns the uri the editor
        // fragment was given in its "uri" argument.
        assertTrue(activity.getCurrentFragment() instanceof CensorFragment);
        return activity.getCurrentFragment().getArguments().getParcelable("uri");
    }

    @Test
    public void phonesAreLockedToPortrait() {
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
    }

    @Test
    public void withoutStorageTheStartAsksAndADenialFinishes() {
        // Denied before the activity exists, so its start-up check finds storage missing and asks
        // with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Robolectric shows no permission dialog, so the test delivers the user's answer by
        // calling onRequestPermissionsResult itself.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Missing permisions", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStorageGrantRecreatesWithoutAskingAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Granting before the result arrives lets the recreated activity's own check pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The idle lets the recreation run; controller.get() then returns the new instance, and no
        // request on it means it did not ask again.
        shadowOf(Looper.getMainLooper()).idle();
        StartActivity recreated = controller.get();
        assertFalse(recreated.isFinishing());
        assertTrue(recreated.getCurrentFragment() instanceof MainFragment);
        assertNull(shadowOf(recreated).getLastRequestedPermission());
    }

    @Test
    public void takePhotoWithoutACameraShowsAMessage() {
        // Both camera features are turned off, so the check fails whichever of the two the
        // activity tests.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        StartActivity activity = start();
        click(activity, R.id.takePhoto);
        assertEquals(app.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void takePhotoAsksForTheCameraThenOpensThePhoto() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A fake camera app that answers ACTION_IMAGE_CAPTURE; its filter has no data scheme,
        // because the capture intent carries its target as an extra, not as data.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.other", "com.other.Camera"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.other", "com.other.Camera"),
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        // The camera permission is not granted yet, so the click asks for it with request code 2
        // instead of starting the camera.
        click(activity, R.id.takePhoto);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Cleared so that the next started activity read below is the one the grant starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Request code 6 is the camera's; the photo goes to a file under the external cache,
        // handed out through the app's FileProvider authority.
        assertEquals(6, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.dormero.facecensor.provider/external_cache/temp_photo.jpg", output.toString());
        // Creates the file behind the output uri, as a camera would, so the result refers to a
        // file that exists.
        app.getContentResolver().openOutputStream(output).close();

        // The screen is recreated while the camera is in front, and again in the editor.
        activity = controller.recreate().get();
        // The result reaches the recreated instance, so the output uri has to outlive the
        // recreation for the right photo to open.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(output, editorUri(activity));
        // A second recreation, now in the editor, must keep the same uri argument.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(output, editorUri(activity));
    }

    @Test
    public void galleryPicksAnImageAndOpensItInTheEditor() throws Exception {
        // Without an installed picker, the gallery click takes the toast path tested in
        // galleryWithoutAnAppShowsAMessage.
        install(Intent.ACTION_PICK);
        StartActivity activity = start();
        click(activity, R.id.openGallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Gallery picks use request code 5; video picks use code 8.
        assertEquals(5, pick.requestCode);

        // A cancelled pick carries no data and leaves the main menu in place.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);

        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picture, editorUri(activity));
    }

    @Test
    public void galleryWithoutStorageAsksForItFirst() throws Exception {
        install(Intent.ACTION_PICK);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = start();
        click(activity, R.id.openGallery);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The gallery asks for storage with code 3, not the start-up code 1, so its grant goes on
        // to the pick.
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Cleared so that the pick read after the grant is the one the grant started.
        shadowOf(activity).clearNextStartedActivities();

        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void galleryWithoutAnAppShowsAMessage() {
        // Nothing here answers ACTION_PICK, so the app must start no activity and show a toast
        // instead.
        StartActivity activity = start();
        click(activity, R.id.openGallery);
        assertEquals("Your Device can not select image from gallery.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openVideoPicksAVideoAndStartsTheVideoScreen() throws Exception {
        install(Intent.ACTION_PICK);
        StartActivity activity = start();
        click(activity, R.id.openVideo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(8, pick.requestCode);
        // Cleared so that only what the result starts is read below.
        shadowOf(activity).clearNextStartedActivities();

        Uri video = Uri.parse("content://media/external/video/media/3");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        // The chosen video starts VideoActivity with startActivity, not for a result, and with the
        // picked uri as its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getData());
    }

    @Test
    public void openVideoFallsBackToAChooser() {
        StartActivity activity = start();
        click(activity, R.id.openVideo);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(8, chooser.requestCode);
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("video/*", inner.getType());
    }

    @Test
    public void aSharedImageOpensInTheEditor() {
        Uri picture = Uri.parse("content://com.other/shared.jpg");
        // An ACTION_SEND with an image carries the picture in EXTRA_STREAM rather than as data,
        // and goes straight to the editor.
        Intent intent = new Intent(app, StartActivity.class).setAction(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        assertEquals(picture, editorUri(start(intent)));
    }

    @Test
    public void aViewedVideoStartsTheVideoScreenAndOtherTypesOnlyTheMenu() {
        Uri video = Uri.parse("content://com.other/clip.mp4");
        StartActivity activity = start(new Intent(app, StartActivity.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(video, "video/mp4"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getData());

        // A viewed file that is neither image nor video leaves the main menu in place with nothing
        // started.
        activity = start(new Intent(app, StartActivity.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.other/notes.txt"), "text/plain"));
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upgradeStaysUnpaidUntilTheStoreReportsAPurchase() {
        StartActivity activity = start();
        // Clicking upgrade alone changes nothing: until the store reports back, the banner and the
        // button stay and the setting stays off.
        click(activity, R.id.upgrade);
        LinearLayout adview = activity.findViewById(R.id.adview);
        assertEquals(View.VISIBLE, adview.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade).getVisibility());
        assertFalse(SettingsStore.areAdsDisabled(app));

        // The activity's private billingManager is read by reflection so that the test can play
        // the store's callback.
        BillingManager billing = ReflectionHelpers.getField(activity, "billingManager");
        // A successful update holding a purchase of "ad_free" hides the banner and the upgrade
        // button and saves the ads-off setting.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.OK), Collections.singletonList(new Purchase("ad_free")));
        assertEquals(View.GONE, adview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade).getVisibility());
        assertTrue(SettingsStore.areAdsDisabled(app));

        StartActivity second = start();
        // A later start reads the saved setting and adds no banner view at all.
        assertEquals(0, ((LinearLayout) second.findViewById(R.id.adview)).getChildCount());
        assertEquals(View.GONE, second.findViewById(R.id.upgrade).getVisibility());
        ShadowLog.clear();
        // Runs the application's onCreate again; with ads off, nothing is logged under the
        // "MobileAds" tag, unlike in theAdsSdkStartsWhileAdsAreOn.
        app.onCreate();
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty());
    }

    @Test
    public void anotherProductLeavesTheAdsOn() {
        StartActivity activity = start();
        BillingManager billing = ReflectionHelpers.getField(activity, "billingManager");
        // Only the "ad_free" product turns ads off; a purchase of any other, here "coins", leaves
        // them on.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.OK), Collections.singletonList(new Purchase("coins")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adview).getVisibility());
        assertFalse(SettingsStore.areAdsDisabled(app));
    }

    @Test
    public void theAdsSdkStartsWhileAdsAreOn() {
        // Cleared first so that only logs from this onCreate are counted; one "MobileAds" entry is
        // the sign that the ads SDK was started.
        ShadowLog.clear();
        app.onCreate();
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").size());
    }

    @Test
    public void backAndUpOnTheMainMenuFinish() {
        StartActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start();
        // The home item is the action bar's up button, which on the main menu also finishes.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashPicksAVideoAndHandsItOn() {
        // The splash asks for a video as soon as it starts, using the same code 8 as the main
        // menu's video button.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(8, pick.requestCode);
        shadowOf(splash).clearNextStartedActivities();

        // A cancelled pick finishes the splash without starting anything.
        shadowOf(splash).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Uri video = Uri.parse("content://media/external/video/media/9");
        // A fresh splash that is given a picked video starts VideoActivity with that uri and then
        // finishes.
        shadowOf(splash).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getData());
        assertTrue(splash.isFinishing());
    }
}
