/*
 * Robolectric tests that drive the picture editor through StartActivity and CensorView. Each test
 * writes a synthetic JPEG, hands its URI to the activity as a gallery pick's result and waits for
 * the detection progress dialog to close. It then presses tool buttons, feeds synthetic
 * MotionEvents or answers dialogs. The checks cover pixels of getResult, CensorView's private path
 * list read by reflection, the stored last tool and the saved files. The activity is rebuilt
 * before every test, and open must run before any helper that touches censorView.
 */
package com.dormero.facecensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormero.facecensor.screen.CensorFragment;
import com.dormero.facecensor.screen.MainFragment;
import com.dormero.facecensor.imaging.BitmapUtil;
import com.dormero.facecensor.imaging.FileUris;
import com.dormero.facecensor.imaging.SettingsStore;
import com.dormero.facecensor.imaging.SvgPathParser;
import com.dormero.facecensor.ui.CensorView;
import com.dormero.facecensor.ui.ToolsLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FaceShadow.class)
public class EditorTest {
    /**
     * Background of every written picture; checks on untouched areas compare against it with a
     * tolerance, since the JPEG is lossy.
     */
    static final int GREY = Color.rgb(128, 128, 128);
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in setUp for each test.
     */
    StartActivity activity;
    /**
     * Set by open, so it stays null until a picture has been opened.
     */
    CensorView censorView;

    @Before
    public void setUp() {
        // Granted before the activity is built, so it already holds the storage permission when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.prepareStorage();
        // setup() runs the activity through create, start and resume, so its views exist before
        // the first test step.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * A 640x480 grey picture with a black and white checkerboard of 8 px around each centre, and
     * there a face (a red disc 80 px wide) when marked.
     */
    static File writePicture(String name, boolean marked, float[]... centres) throws Exception {
        // The same size as the fractions in centres refer to, so {0.5, 0.4} means the pixel (320,
        // 192).
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(GREY);
        Paint paint = new Paint();
        for (float[] centre : centres) {
            // Fractional centres become pixels; for {0.5, 0.4}, cx is 320 and cy is 192.
            float cx = centre[0] * 640, cy = centre[1] * 480;
            // The board spans 96 px left and right but runs from 96 px above to 128 px below the
            // centre. For (320, 192) that covers x 224..415 and y 96..319.
            for (int x = (int) cx - 96; x < cx + 96; x += 8)
                for (int y = (int) cy - 96; y < cy + 128; y += 8) {
                    // x and y each step by 8, so (x + y) / 8 rises by one per cell and the colours
                    // alternate between neighbours.
                    paint.setColor(((x + y) / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
                    canvas.drawRect(x, y, x + 8, y + 8, paint);
                }
            // The colour is set even for unmarked pictures; only the disc itself depends on
            // marked.
            paint.setColor(Color.RED);
            // Radius 40 around the centre, so the disc at (320, 192) covers x 280..360.
            if (marked)
                canvas.drawCircle(cx, cy, 40, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 still goes through lossy JPEG, which is why several checks below allow a
            // tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Opens the editor as a gallery pick does and waits until detection ends. */
    CensorFragment open(File file) throws Exception {
        return open(Uri.fromFile(file));
    }

    CensorFragment open(Uri uri) throws Exception {
        // Request code 5 with RESULT_OK and the URI as data is what the test treats as a returning
        // gallery pick.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the posted fragment transaction so that the editor fragment and its CensorView
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        CensorFragment fragment = (CensorFragment) activity.getCurrentFragment();
        censorView = activity.findViewById(R.id.censorView);
        // The latest dialog must be a ProgressDialog that is no longer showing, so a test never
        // proceeds while detection is still running.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        return fragment;
    }

    CensorFragment openFace() throws Exception {
        // One marked face centred at (320, 192).
        return open(writePicture("face.jpg", true, new float[]{0.5f, 0.4f}));
    }

    /** Maps a point of the picture shown (source pixels) to the view. */
    PointF toView(float x, float y) {
        // Assumes screenToContent is a per-axis scale plus offset. The content of screen points
        // (0,0) and (1,1) gives the offset and the scale, and inverting them turns a picture point
        // into a view point. For example, with origin (-10, 20) and unit (-8, 22) the scale is 2,
        // so picture (30, 40) maps to view (20, 10).
        PointF origin = censorView.screenToContent(0, 0);
        PointF unit = censorView.screenToContent(1, 1);
        return new PointF((x - origin.x) / (unit.x - origin.x), (y - origin.y) / (unit.y - origin.y));
    }

    /**
     * Builds one event with one pointer per point, and pointer i gets id i, so multi-touch calls
     * must list the fingers in the same order each time.
     */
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
        // Down time and event time are equal; CensorView receives no timing between events.
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view rather than through the window, with meta state,
        // buttons, device, edge flags, source and flags all 0 and precision 1.
        censorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger drag through the given picture points. */
    void drag(PointF... path) {
        // A path with a single point sends only down and up, which the tests use as a tap.
        touch(MotionEvent.ACTION_DOWN, toView(path[0].x, path[0].y));
        for (int i = 1; i < path.length; i++)
            touch(MotionEvent.ACTION_MOVE, toView(path[i].x, path[i].y));
        touch(MotionEvent.ACTION_UP, toView(path[path.length - 1].x, path[path.length - 1].y));
        // Lets work that the view posted while handling the gesture run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void answer(boolean yes) {
        // Expects the newest dialog to be an androidx AlertDialog; any other kind throws
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares red, green and blue separately and ignores alpha; every channel must lie within the
     * tolerance.
     */
    static boolean same(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    @Test
    public void openingDetectsAndCensorsTheFace() throws Exception {
        File file = writePicture("face.jpg", true, new float[]{0.5f, 0.4f});
        open(file);
        // The progress dialog that open waited for is the one that showed the detection message.
        assertEquals("Detecting ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Bitmap result = censorView.getResult();
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        // (320, 200) lies inside the red disc, so the censored face must differ from the source
        // there.
        assertNotEquals(source.getPixel(320, 200), result.getPixel(320, 200));
        // The far bottom-left corner is plain grey and must come through exactly unchanged.
        assertEquals(source.getPixel(20, 460), result.getPixel(20, 460));
    }

    @Test
    public void aMissingPictureReturnsToTheMenu() throws Exception {
        // The file is never created, so reading the picture fails.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg"))));
        shadowOf(Looper.getMainLooper()).idle();
        // The editor opens first and only leaves once the read fails, hence the wait for the menu
        // that follows.
        assertTrue(activity.getCurrentFragment() instanceof CensorFragment);
        Host.waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        assertEquals(app.getString(R.string.image_reading_error), ShadowToast.getTextOfLatestToast());

        File text = new File(app.getFilesDir(), "notes.jpg");
        // A file with a picture extension but text content.
        Files.write(text.toPath(), "not a picture".getBytes());
        assertNull(BitmapUtil.loadScaledBitmap(app, Uri.fromFile(text), 0, null));
    }

    /** Which pixels of a 100x100 picture the path data fills. */
    static Bitmap fill(String pathData) {
        // Pixels the path does not cover stay 0, transparent, which the checks compare against.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A default Paint fills in opaque black, so covered pixels read Color.BLACK.
        new Canvas(bitmap).drawPath(SvgPathParser.parsePathData(pathData), new Paint());
        return bitmap;
    }

    @Test
    public void maskOutlinesKeepTheirArcsAndCurvesInOneShape() {
        // An arc in the middle of a closed outline stays part of it.
        Bitmap arc = fill("M0,50 L20,50 A30,30 0 0,1 80,50 L100,50 L100,100 L0,100 Z");
        // (5, 75) lies in the rectangle below the arc's baseline.
        assertEquals(Color.BLACK, arc.getPixel(5, 75));
        // (50, 30) lies under the arc that bulges up from y 50, so the arc encloses area together
        // with the rest of the outline.
        assertEquals(Color.BLACK, arc.getPixel(50, 30));
        // (10, 30) lies beside the arc and above the outline's left edge, so it stays empty.
        assertEquals(0, arc.getPixel(10, 30));
        // A quadratic controlled at (50,100) peaks at y 50 between its ends, and a smooth one
        // mirrors the last control.
        Bitmap quad = fill("M0,0 Q50,100 100,0 Z");
        assertEquals(Color.BLACK, quad.getPixel(50, 47));
        assertEquals(0, quad.getPixel(50, 53));
        // T mirrors the control (25,150) about (50,50) to (75,-50), so the second curve's midpoint
        // is at x 75, y 0. At x 60 that curve is at y 18, so (60, 5) lies outside the shape while
        // (75, 5) lies inside.
        Bitmap smooth = fill("M0,50 Q25,150 50,50 T100,50 Z");
        assertEquals(Color.BLACK, smooth.getPixel(75, 5));
        assertEquals(0, smooth.getPixel(60, 5));
    }

    @Test
    public void backLeavesAnUnmodifiedEditor() throws Exception {
        openFace();
        // Nothing was drawn yet, so back returns to the menu without a dialog.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        // Back only swaps fragments; the activity itself stays open.
        assertFalse(activity.isFinishing());
    }

    String dialogMessage() {
        // Reads the standard android.R.id.message text view of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void leavingAModifiedEditorAsksFirst() throws Exception {
        openFace();
        // A stroke at y 200 from x 20 to 100, beside the face, only to make the editor count as
        // modified.
        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        assertTrue(censorView.isModified());
        // The toolbar's back button asks first, just as the back key does below.
        activity.findViewById(R.id.ivBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.picture_unsaved), dialogMessage());
        // Declining keeps the editor open.
        answer(false);
        assertTrue(activity.getCurrentFragment() instanceof CensorFragment);

        activity.onBackPressed();
        // Confirming discards the changes and returns to the menu.
        answer(true);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void upLeavesAModifiedEditorAtOnce() throws Exception {
        openFace();
        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        // The home item leaves at once, even though the editor is modified.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    /**
     * Button index i of the tool bar; the mode test below shows that buttons 0 to 4 set the
     * FillMode of the same ordinal.
     */
    void tool(int index) {
        ((ToolsLayout) activity.findViewById(R.id.tools)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the newest window, such as a popup. */
    static View topWindow() {
        // WindowManagerGlobal keeps its root views in the private mViews list, and the last one is
        // the newest window, such as a popup that is showing.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return views.get(views.size() - 1);
    }

    List<Object> paths() {
        // CensorView's private list of drawn and detected paths.
        return ReflectionHelpers.getField(censorView, "paths");
    }

    Object facePath() {
        // Returns the first path whose isFace is true, or null when there is none.
        for (Object path : paths())
            if ((boolean) ReflectionHelpers.callInstanceMethod(path, "isFace"))
                return path;
        return null;
    }

    static RectF bounds(Object path) {
        RectF bounds = new RectF();
        ((Path) path).computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void twoFacesAreBothCensored() throws Exception {
        // Two marked faces, centred at (160, 192) and (480, 192).
        File file = writePicture("two.jpg", true, new float[]{0.25f, 0.4f}, new float[]{0.75f, 0.4f});
        open(file);
        Bitmap result = censorView.getResult();
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        assertNotEquals(source.getPixel(160, 200), result.getPixel(160, 200));
        assertNotEquals(source.getPixel(480, 200), result.getPixel(480, 200));
    }

    @Test
    public void selectingToolsSetsTheModeAndStoresTheTool() throws Exception {
        openFace();
        CensorView.FillMode[] modes = CensorView.FillMode.values();
        int masked = 0;
        // Ends on 0 so that the modes and the stored tool are checked for every button, the first
        // one included.
        for (int index : new int[]{1, 2, 3, 4, 0}) {
            tool(index);
            assertEquals(modes[index], censorView.getFillMode());
            // The stored tool is capped at 3, so the eraser, button 4, is saved as 3.
            assertEquals(Math.min(index, 3), SettingsStore.getLastTool(app));
            if (index == 3)
                masked = censorView.getResult().getPixel(320, 192);
        }
        // Button 5 is not a mode of its own; after it, the mode is BLUR.
        tool(5);
        assertEquals(CensorView.FillMode.BLUR, censorView.getFillMode());
        // Mask, Eraser, Blur, Mosaic, then Mask again draws the faces as masks.
        tool(1);
        tool(3);
        // The face pixel matches the earlier mask pixel, so switching tools in between did not
        // change how masks are drawn.
        assertEquals(masked, censorView.getResult().getPixel(320, 192));
    }

    @Test
    public void reselectingBlurOrBarOpensItsSliders() throws Exception {
        openFace();
        tool(0);
        View popup = topWindow();
        // The first slider has a maximum of 50, and the second one's maximum is one below
        // getEffectMax.
        assertEquals(50, ((SeekBar) popup.findViewById(R.id.seek)).getMax());
        assertEquals(censorView.getEffectMax() - 1, ((SeekBar) popup.findViewById(R.id.seek2)).getMax());
        // Down then up of the back key dismisses the popup.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest window is now the activity's own again, the one holding the CensorView.
        assertEquals(censorView, ((ViewGroup) topWindow()).findViewById(R.id.censorView));

        // The first click selects the bar and the second one, a reselect, opens its popup.
        tool(2);
        tool(2);
        popup = topWindow();
        assertEquals(50, ((SeekBar) popup.findViewById(R.id.seek)).getMax());
        // The bar's popup has only one slider.
        assertEquals(null, popup.findViewById(R.id.seek2));
    }

    @Test
    public void aReselectedMaskButtonMasksTheFaces() throws Exception {
        openFace();
        tool(3);
        RectF before = bounds(facePath());
        // Reselecting the mask button opens a popup holding its own ToolsLayout of masks.
        tool(3);
        ToolsLayout masks = topWindow().findViewById(R.id.tools);
        masks.getChildAt(7).performClick();
        // The second click on mask 7 is the reselect that applies the mask to the faces.
        masks.getChildAt(7).performClick();
        // Applying the mask changes the face path's bounds, so the test waits for that rather than
        // for a fixed time.
        Host.waitFor(() -> !bounds(facePath()).equals(before));
        // The chosen mask index is kept as pendingCode.
        assertEquals(7, (int) ReflectionHelpers.getField(censorView, "pendingCode"));
        assertEquals(CensorView.FillMode.MASK, ReflectionHelpers.callInstanceMethod(facePath(), "getMode"));
    }

    @Test
    public void fillCoversTheWholePictureInBlurAndWarnsInBar() throws Exception {
        // Unmarked, so there is no disc to detect and only the checkerboard is there.
        File file = writePicture("face.jpg", false, new float[]{0.5f, 0.4f});
        open(file);
        tool(5);
        // The second click on fill is the one that applies it.
        tool(5);
        // Exactly one path, the fill, with no detected face next to it.
        Host.waitFor(() -> paths().size() == 1);
        Bitmap result = censorView.getResult();
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        assertNotEquals(source.getPixel(320, 200), result.getPixel(320, 200));

        tool(2);
        // Fill pressed twice in bar mode refuses with a dialog that names the bar, and the mode
        // stays BAR.
        tool(5);
        tool(5);
        assertEquals(String.format(app.getString(R.string.no_fill), app.getString(R.string.bar)), dialogMessage());
        assertEquals(CensorView.FillMode.BAR, censorView.getFillMode());
    }

    @Test
    public void aNewSourceBlursWithItsOwnPixels() throws Exception {
        openFace();
        // No centres, so the whole picture is plain grey.
        File plain = writePicture("plain.jpg", false);
        censorView.setSource(BitmapFactory.decodeFile(plain.getPath()), plain.getPath(), plain.getName());
        tool(5);
        tool(5);
        // Two paths, the face from the first picture plus the fill.
        Host.waitFor(() -> paths().size() == 2);
        // At the old face centre the result is grey, so the blur sampled the new source and not
        // the old checkerboard and disc.
        assertTrue(same(GREY, censorView.getResult().getPixel(320, 192), 8));
    }

    @Test
    public void openingInEraserModeSwitchesToBar() throws Exception {
        // Stores the eraser as the last tool before the editor opens.
        SettingsStore.setLastTool(app, 4);
        openFace();
        assertEquals(CensorView.FillMode.BAR, censorView.getFillMode());
        // The bar button, index 2, is shown as selected, matching the mode.
        assertTrue(((ViewGroup) activity.findViewById(R.id.tools)).getChildAt(2).isSelected());
    }

    @Test
    public void aDragDrawsAStrokeInTheCurrentMode() throws Exception {
        File file = writePicture("face.jpg", false, new float[]{0.5f, 0.4f});
        open(file);
        // A horizontal stroke in the default mode over the unmarked picture.
        drag(new PointF(130, 100), new PointF(160, 100), new PointF(190, 100));
        Bitmap result = censorView.getResult();
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        assertNotEquals(source.getPixel(340, 200), result.getPixel(340, 200));
        // A point below the stroke keeps its source pixel.
        assertEquals(source.getPixel(340, 280), result.getPixel(340, 280));
    }

    @Test
    public void aBarIsOneStraightLineFromTheDownPoint() throws Exception {
        File file = writePicture("plain.jpg", false);
        open(file);
        tool(2);
        // The middle point lies well off the line from the first to the last point; a bar ignores
        // it.
        drag(new PointF(40, 60), new PointF(100, 200), new PointF(280, 60));
        Bitmap result = censorView.getResult();
        assertTrue(same(Color.BLACK, result.getPixel(320, 120), 8));
        // Nothing is drawn near the detour, so the bar follows no freehand path.
        assertTrue(same(GREY, result.getPixel(200, 400), 8));
        // The whole gesture makes one path.
        assertEquals(1, paths().size());
    }

    @Test
    public void aTapSelectsAFaceAndADragMovesIt() throws Exception {
        openFace();
        RectF before = bounds(facePath());
        // A tap on the face centre selects that face.
        drag(new PointF(before.centerX(), before.centerY()));
        assertEquals(facePath(), ReflectionHelpers.getField(censorView, "selectedPath"));

        touch(MotionEvent.ACTION_DOWN, toView(before.centerX(), before.centerY()));
        // Cleared after the down so the next check sees only what the move itself invalidated.
        shadowOf(censorView).clearWasInvalidated();
        touch(MotionEvent.ACTION_MOVE, toView(before.centerX() + 20, before.centerY()));
        // The view redraws while the face is being dragged, not only once the finger lifts.
        assertTrue(shadowOf(censorView).wasInvalidated());
        touch(MotionEvent.ACTION_MOVE, toView(before.centerX() + 40, before.centerY()));
        touch(MotionEvent.ACTION_UP, toView(before.centerX() + 40, before.centerY()));
        RectF after = bounds(facePath());
        // The face moved by the 40 px of the drag in x, within 1 px, and kept its top.
        assertEquals(before.left + 40, after.left, 1);
        assertEquals(before.top, after.top, 1);
        // Moving a face adds no stroke.
        assertEquals(1, paths().size());
    }

    @Test
    public void aCornerHandleScalesTheFace() throws Exception {
        openFace();
        RectF before = bounds(facePath());
        drag(new PointF(before.centerX(), before.centerY()));
        // With the face selected, a drag from its top-left corner 20 px outward grabs the corner
        // handle.
        drag(new PointF(before.left, before.top), new PointF(before.left - 10, before.top - 10),
                new PointF(before.left - 20, before.top - 20));
        RectF after = bounds(facePath());
        assertTrue(after.width() > before.width() + 10);
        // The width grows while the centre stays within 1 px, so the face scales about its centre.
        assertEquals(before.centerX(), after.centerX(), 1);
    }

    @Test
    public void twoFingersZoomWithoutDrawing() throws Exception {
        File file = writePicture("face.jpg", false, new float[]{0.5f, 0.4f});
        open(file);
        float cx = censorView.getWidth() / 2f, cy = censorView.getHeight() / 2f;
        PointF centre = censorView.screenToContent(cx, cy);
        // How much content 100 screen px span before the zoom.
        float before = censorView.screenToContent(cx + 100, cy).x - centre.x;
        touch(MotionEvent.ACTION_DOWN, new PointF(cx - 40, cy));
        // The second finger goes down as pointer index 1, at the same spot as before the spread.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new PointF(cx - 40, cy), new PointF(cx + 40, cy));
        // The fingers spread from 80 px apart to 300 px apart in steps.
        for (int d = 60; d <= 150; d += 10)
            touch(MotionEvent.ACTION_MOVE, new PointF(cx - d, cy), new PointF(cx + d, cy));
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new PointF(cx - 150, cy), new PointF(cx + 150, cy));
        touch(MotionEvent.ACTION_UP, new PointF(cx - 150, cy));
        shadowOf(Looper.getMainLooper()).idle();

        // 100 screen px now span less than two thirds of the earlier content, so the picture
        // zoomed in by more than 1.5 times.
        assertTrue(censorView.screenToContent(cx + 100, cy).x - centre.x < before / 1.5f);
        // A two-finger gesture leaves no path and no modification.
        assertTrue(paths().isEmpty());
        assertFalse(censorView.isModified());
        // What the view shows at a point is the picture's pixel that screenToContent gives there.
        Bitmap shown = Bitmap.createBitmap(censorView.getWidth(), censorView.getHeight(), Bitmap.Config.ARGB_8888);
        censorView.draw(new Canvas(shown));
        Bitmap source = censorView.getBitmap();
        // Samples every 13th column of the middle row. The tolerance of 40 allows for filtering
        // when drawing, and columns outside the bitmap's width are skipped.
        for (int x = 0; x < shown.getWidth(); x += 13) {
            PointF p = censorView.screenToContent(x + 0.5f, cy);
            if (p.x >= 0 && p.x < source.getWidth())
                assertTrue(same(source.getPixel((int) p.x, (int) p.y), shown.getPixel(x, (int) cy), 40));
        }
    }

    @Test
    public void autoOffRemovesTheFacesAndOnBringsThemBack() throws Exception {
        openFace();
        // The auto button removes the detected face paths; a second click restores them.
        activity.findViewById(R.id.ivAuto).performClick();
        assertEquals(null, facePath());
        activity.findViewById(R.id.ivAuto).performClick();
        assertTrue(facePath() != null);
    }

    @Test
    public void undoDeselectsFirstThenRemovesTheLastStroke() throws Exception {
        openFace();
        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        // The face plus the stroke.
        assertEquals(2, paths().size());
        RectF face = bounds(facePath());
        // A tap selects the face.
        drag(new PointF(face.centerX(), face.centerY()));
        // The first undo only clears the selection, and the stroke stays.
        activity.findViewById(R.id.ivUndo).performClick();
        assertEquals(null, ReflectionHelpers.getField(censorView, "selectedPath"));
        assertEquals(2, paths().size());
        activity.findViewById(R.id.ivUndo).performClick();
        // The second undo removes the stroke and keeps the face.
        assertEquals(1, paths().size());
        assertTrue(facePath() != null);
    }

    @Test
    public void resetClearsAtOnceOrAfterAsking() throws Exception {
        openFace();
        // Nothing was drawn yet, so reset clears at once without asking.
        activity.findViewById(R.id.reset).performClick();
        assertTrue(paths().isEmpty());

        drag(new PointF(20, 200), new PointF(60, 200), new PointF(100, 200));
        activity.findViewById(R.id.reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ask_delete), dialogMessage());
        answer(false);
        // Declining keeps the one stroke.
        assertEquals(1, paths().size());
        activity.findViewById(R.id.reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(true);
        assertTrue(paths().isEmpty());
    }

    File saveWith(int button) throws Exception {
        activity.findViewById(button).performClick();
        // Only a progress dialog with the wait message that has closed counts as a finished save;
        // the detection dialog has a different message.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && app.getString(R.string.wait).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString())
                && !ShadowDialog.getLatestDialog().isShowing());
        // The public Pictures folder's FaceCensorAuto directory, where the tests look for saved
        // files.
        return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "FaceCensorAuto");
    }

    @Test
    public void saveWritesTheCensoredPictureAndOffersToShareIt() throws Exception {
        File file = writePicture("face.jpg", true, new float[]{0.5f, 0.4f});
        open(file);
        File saved = new File(saveWith(R.id.ivSave), "face.jpg");
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        // (260, 200) lies left of the disc but on the checkerboard, and it must visibly change
        // even with a loose tolerance of 30.
        assertFalse(same(source.getPixel(260, 200), result.getPixel(260, 200), 30));
        // The corner is only re-encoded, so a small tolerance suffices.
        assertTrue(same(source.getPixel(20, 460), result.getPixel(20, 460), 4));

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(String.format(app.getString(R.string.saved_as), "face.jpg"), text.getText().toString());
        // The snackbar's action shares the saved file.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND of the saved JPEG by its FileUris URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FileUris.getFileUri(app, saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOfATempSourceSavesUnderATimestamp() throws Exception {
        File file = writePicture("face.jpg", true, new float[]{0.5f, 0.4f});
        // Opened through a FileUris URI instead of a file URI, unlike the other tests.
        open(FileUris.getFileUri(app, file));
        // Minute precision, the same pattern the saved name is expected to start with.
        String stamp = new SimpleDateFormat("yyyyMMdd'T'HHmm").format(new Date());
        File folder = saveWith(R.id.ivShare);
        String[] names = folder.list((dir, name) -> name.startsWith(stamp) && name.endsWith(".jpg"));
        // Exactly one picture saved under the current minute's stamp.
        assertEquals(1, names.length);
    }
}
