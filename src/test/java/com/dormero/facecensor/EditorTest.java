package com.dormero.facecensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormero.facecensor.screen.CensorFragment;
import com.dormero.facecensor.screen.MainFragment;
import com.dormero.facecensor.ui.CensorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceShadow.class)
public class EditorTest {
    static final int GREY = Color.rgb(128, 128, 128);
    final Application app = RuntimeEnvironment.getApplication();
    StartActivity activity;
    CensorView censorView;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FaceShadow.faces.clear();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** A 640x480 grey picture with a black and white checkerboard of 8 px around each face. */
    static File writePicture(String name, float[]... faces) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(GREY);
        Paint paint = new Paint();
        for (float[] face : faces) {
            FaceShadow.faces.add(face);
            float cx = face[0] * 640, cy = face[1] * 480;
            for (int x = (int) cx - 96; x < cx + 96; x += 8)
                for (int y = (int) cy - 96; y < cy + 128; y += 8) {
                    paint.setColor(((x + y) / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
                    canvas.drawRect(x, y, x + 8, y + 8, paint);
                }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the editor as a gallery pick does and waits until detection ends. */
    CensorFragment open(File file) throws Exception {
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        CensorFragment fragment = (CensorFragment) activity.getCurrentFragment();
        censorView = activity.findViewById(R.id.censorView);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        return fragment;
    }

    CensorFragment openFace() throws Exception {
        return open(writePicture("face.jpg", new float[]{0.5f, 0.4f, 0.125f}));
    }

    /** Maps a point of the picture shown (source pixels) to the view. */
    PointF toView(float x, float y) {
        PointF origin = censorView.screenToContent(0, 0);
        PointF unit = censorView.screenToContent(1, 1);
        return new PointF((x - origin.x) / (unit.x - origin.x), (y - origin.y) / (unit.y - origin.y));
    }

    void touch(int action, PointF... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
        }
        long now = SystemClock.uptimeMillis();
        censorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger drag through the given picture points. */
    void drag(PointF... path) {
        touch(MotionEvent.ACTION_DOWN, toView(path[0].x, path[0].y));
        for (int i = 1; i < path.length; i++)
            touch(MotionEvent.ACTION_MOVE, toView(path[i].x, path[i].y));
        touch(MotionEvent.ACTION_UP, toView(path[path.length - 1].x, path[path.length - 1].y));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void answer(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean same(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    @Test
    public void openingDetectsAndCensorsTheFace() throws Exception {
        File file = writePicture("face.jpg", new float[]{0.5f, 0.4f, 0.125f});
        open(file);
        assertEquals("Detecting ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Bitmap result = censorView.getResult();
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        assertNotEquals(source.getPixel(320, 200), result.getPixel(320, 200));
        assertEquals(source.getPixel(20, 460), result.getPixel(20, 460));
    }

    @Test
    public void aMissingPictureReturnsToTheMenu() throws Exception {
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof CensorFragment);
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        assertEquals(app.getString(R.string.image_reading_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesAnUnmodifiedEditor() throws Exception {
        openFace();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertFalse(activity.isFinishing());
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void leavingAModifiedEditorAsksFirst() throws Exception {
        openFace();
        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        assertTrue(censorView.isModified());
        activity.findViewById(R.id.ivBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.picture_unsaved), dialogMessage());
        answer(false);
        assertTrue(activity.getCurrentFragment() instanceof CensorFragment);

        activity.onBackPressed();
        answer(true);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void upLeavesAModifiedEditorAtOnce() throws Exception {
        openFace();
        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }
}
