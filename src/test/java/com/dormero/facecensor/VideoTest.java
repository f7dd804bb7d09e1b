/*
 * Tests the video screen, VideoActivity with its player view, against a fake clip and the red-disc
 * face detector of Host. The @Before method makes every file opened by descriptor read as one 2 s
 * clip whose frames move a face. open() then builds the activity, takes its MediaPlayer and GL
 * renderer by reflection, and starts the surface as a device would. Touch helpers send down, move
 * and up events to the video view to draw, select, move, scale and remove boxes, and the tests
 * read the boxes back as FaceRange lists. Other tests cover the face scan, the tool menus, reset,
 * the tutorial overlay and handing the work to ConversionService.
 */
package com.dormero.facecensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormero.facecensor.imaging.FileUris;
import com.dormero.facecensor.ui.ToolBarButton;
import com.dormero.facecensor.ui.ToolsLayout;
import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;
import com.dormero.facecensor.video.ui.TutorialOverlay;
import com.dormero.facecensor.video.ui.VideoPlayerView;
import com.dormero.facecensor.video.ui.VideoSurfaceView;
import com.dormero.facecensor.video.ui.VideoViewEx;
import com.dormero.facecensor.video.utils.AsyncRunner;
import com.dormero.facecensor.video.utils.ConversionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FaceShadow.class)
public class VideoTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Points to the empty clip.mp4 that feedClip creates; what it plays comes from the fake clip.
     */
    Uri clipUri;
    VideoActivity activity;
    /**
     * These are set by open() and used by the helpers, so a test calls open() first; opening a
     * second screen replaces them all.
     */
    VideoPlayerView player;
    VideoViewEx videoView;
    MediaPlayer mediaPlayer;

    /** A 320x240 frame with a face (a red disc 60 px wide) centred at (x, 120). */
    static Bitmap frame(int x) {
        // The 320x240 size matches the video size open() gives the shadow player, and the gray
        // background keeps every pixel outside the disc from counting as red in
        // Host.FaceShadow.red.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // With radius 30, the fake detector reports an eye distance of about 60 and a midpoint
        // near (x, 120).
        new Canvas(bitmap).drawCircle(x, 120, 30, paint);
        return bitmap;
    }

    /** Every file read here is a 2 s clip, turned by 90 degrees, whose face moves right at 1 s. */
    @Before
    public void feedClip() throws Exception {
        Host.prepareStorage();
        // Every file descriptor, whatever file it comes from, maps to the data source "clip", so
        // the clip below is what any opened file plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        DataSource clip = DataSource.toDataSource("clip");
        // MediaInfo(2000, 0) makes the clip 2000 ms long and gives it 0 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // Frames are added at 0, 330, 660, 990, 1320, 1650 and 1980 ms, passed to the retriever in
        // microseconds; the face sits at x 80 in the first four and at x 200 in the last three.
        for (int t = 0; t < 2000; t += 330)
            ShadowMediaMetadataRetriever.addFrame(clip, t * 1000L, frame(t < 1000 ? 80 : 200));
        File file = new File(app.getExternalCacheDir(), "clip.mp4");
        // The file only has to exist so that it can be opened; its empty content is replaced by
        // the clip through the descriptor transform.
        file.createNewFile();
        clipUri = Uri.fromFile(file);
    }

    /** Starts the video screen; the GL surface's creation prepares the player, as on a device. */
    void open() {
        // The intent's data is the clip's file uri; withoutAVideoTheScreenCloses builds the screen
        // with no data.
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class).setData(clipUri)).setup().get();
        player = activity.findViewById(R.id.root);
        videoView = activity.findViewById(R.id.video_texture_view);
        // The view's player is read by reflection, and its shadow is given a 320x240 video size,
        // the size of the frames.
        mediaPlayer = ReflectionHelpers.getField(videoView, "mediaPlayer2");
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", 240);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(videoView, "renderer");
        // Calling the renderer directly, with null for both GL arguments, is what gets the player
        // prepared here; the 100 ms idle runs the callbacks that follow.
        renderer.onSurfaceCreated(null, null);
        idle(100);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call builds one event for the given action at (x, y), with equal down and event
        // times and a meta state of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void drag(float... points) {
        // Points come in x, y pairs: down at the first pair, a move for each later pair and up at
        // the last, so one pair makes a tap.
        touch(videoView, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2)
            touch(videoView, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        touch(videoView, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
        // The idle runs what the gesture posted before the test checks the boxes.
        idle(10);
    }

    RectF box(int range) {
        // Returns the first rect stored in the given range.
        return player.getRanges().get(range).getRects().valueAt(0);
    }

    /**
     * Clicks the positive or negative button of the newest AlertDialog, then idles so that its
     * handler has run.
     */
    void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
    }

    @Test
    public void playPausesAndTheSeekBarRequestsFrames() throws Exception {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The seek bar's maximum is the clip's 2000 ms duration.
        assertEquals(2000, seekBar.getMax());
        ImageButton play = activity.findViewById(R.id.play_button);
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A tap on the player view makes the play button unclickable, and a second tap makes it
        // clickable again.
        player.performClick();
        assertFalse(play.isClickable());
        player.performClick();
        assertTrue(play.isClickable());
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // x lies 75 % of the way along the bar's track between its paddings, so with a maximum of
        // 2000 the progress is near 1500; the check allows 100 ms either way.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
        touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f);
        int progress = seekBar.getProgress();
        assertEquals(1500, progress, 100);
        // The seek is not expected to finish at once, so the looper runs until the player's
        // position equals the progress.
        Host.waitFor(() -> mediaPlayer.getCurrentPosition() == progress);
    }

    @Test
    public void withoutAVideoTheScreenCloses() {
        activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertEquals("Can't open video file", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondVideoReplacesTheFirst() throws Exception {
        open();
        // A second source, 1000 ms long and turned by 180 degrees, with one frame whose disc is
        // centred at x 40.
        DataSource other = DataSource.toDataSource("other");
        ShadowMediaPlayer.addMediaInfo(other, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(other, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "180");
        ShadowMediaMetadataRetriever.addFrame(other, 0, frame(40));
        // From here on, every opened descriptor reads as "other", so the same clipUri now opens
        // the second clip.
        DataSource.setFileDescriptorTransform((fd, offset) -> "other");
        // As on a device, a player in the wrong state refuses the call.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // With states emulated, the second prepare() only succeeds if setVideoURI has brought the
        // player back to a state that allows it.
        videoView.setVideoURI(clipUri);
        mediaPlayer.prepare();
        idle(10);
        assertEquals(1000, videoView.getDuration());
        assertEquals(180, videoView.getVideoRotation());
        // getFrameAt returns a pair whose second part is the bitmap; a red pixel at (40, 120)
        // shows that the frame came from the second clip.
        assertEquals(Color.RED, videoView.getFrameAt(0).second.getPixel(40, 120));
    }

    @Test
    public void aViewMadeForAPlayerSizesItselfToTheVideo() {
        VideoSurfaceView view = new VideoSurfaceView(app, new MediaPlayer());
        view.setVideoSize(320, 240);
        // For a 320x240 video in an exact 640x640 space, the test expects a height of 640 × 240 /
        // 320 = 480, which keeps the video's shape.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.onResume();
        assertEquals(480, view.getMeasuredHeight());
    }

    @Test
    public void aDragPastFifteenPixelsAddsABox() {
        open();
        // This drag moves 8 px across and 6 px down, 10 px from its start, and adds no box; the
        // next drag ends 64 px away.
        drag(50, 50, 58, 56);
        assertTrue(player.getRanges().isEmpty());
        drag(50, 50, 80, 70, 100, 90);
        assertEquals(1, player.getRanges().size());
        // The player is still at 0 ms, so the new range starts there, and the box spans from the
        // down point to the up point.
        assertEquals(0, player.getRanges().get(0).getStart());
        assertEquals(new RectF(50, 50, 100, 90), box(0));
    }

    @Test
    public void aTapSelectsABoxAndADragMovesIt() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        // A tap at the box's centre selects it.
        drag(75, 70);
        assertNotNull(ReflectionHelpers.getField(videoView, "selectedFace"));
        // Moving 20 px to the right from inside the selected box shifts it by 20, so 50–100
        // becomes 70–120.
        drag(75, 70, 85, 70, 95, 70);
        assertEquals(new RectF(70, 50, 120, 90), box(0));
    }

    @Test
    public void theTopLeftHandleScalesARectAndTurnsAnOval() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        drag(75, 70);
        // Dragging the top-left corner of the selected box outward enlarges it, and its centre x
        // must stay at 75.
        drag(50, 50, 45, 45, 40, 40);
        RectF scaled = box(0);
        assertTrue(scaled.width() > 50 && scaled.height() > 40);
        assertEquals(75, scaled.centerX(), 0.5);

        open();
        player.setFaceType(CensorShapes.ShapeType.Oval);
        drag(150, 150, 180, 170, 200, 190);
        drag(175, 170);
        // On an oval box, the same corner drag changes the rect but keeps its centre at (175,
        // 170).
        drag(150, 150, 175, 140, 200, 150);
        RectF turned = box(0);
        assertNotEquals(new RectF(150, 150, 200, 190), turned);
        assertEquals(175, turned.centerX(), 0.5);
        assertEquals(170, turned.centerY(), 0.5);
    }

    @Test
    public void theBottomRightHandleRemovesTheBoxFromNowOn() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        // The box is removed at 500 ms, after its range at 0 was made.
        mediaPlayer.seekTo(500);
        drag(75, 70);
        // A tap on the selected box's bottom-right corner removes it: the range at 0 keeps its
        // box, and a new, empty range begins at 490.
        drag(100, 90);
        assertEquals(2, player.getRanges().size());
        assertEquals(1, player.getRanges().get(0).size());
        assertEquals(490, player.getRanges().get(1).getStart());
        assertEquals(0, player.getRanges().get(1).size());

        // With a second box moved at 1500, removing the first at 500 keeps the ranges in order.
        open();
        drag(50, 50, 80, 70, 100, 90);
        // The second box is moved at 1500, which opens a range there holding both boxes before the
        // removal.
        drag(150, 150, 180, 170, 200, 190);
        mediaPlayer.seekTo(1500);
        drag(175, 170);
        drag(175, 170, 185, 170, 195, 170);
        mediaPlayer.seekTo(500);
        drag(75, 70);
        // After the removal at 500, the range at 490 holds only the second box, and the later
        // range at 1500 must lose the first box as well.
        drag(100, 90);
        ArrayList<FaceRange> ranges = player.getRanges();
        assertEquals(3, ranges.size());
        assertEquals(490, ranges.get(1).getStart());
        assertEquals(1, ranges.get(1).size());
        assertEquals(1500, ranges.get(2).getStart());
        assertEquals(1, ranges.get(2).size());
    }

    @Test
    public void aHeldArrowMovesTheBoxAPixelPerRepeat() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        drag(75, 70);
        View right = activity.findViewById(R.id.arrowRight);
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding the arrow for 350 ms makes it repeat; the count is read from the player's touch
        // handler.
        idle(350);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        int repeats = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "touchHandler"), "repeatCount");
        assertTrue(repeats >= 3);
        // Each repeat moved the box 1 px to the right.
        assertEquals(new RectF(50 + repeats, 50, 100 + repeats, 90), box(0));
        View up = activity.findViewById(R.id.arrowUp);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        // A press and release with no hold moves the box once, 1 px up.
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(new RectF(50 + repeats, 49, 100 + repeats, 89), box(0));
    }

    @Test
    public void scanFindsTheFacesEvery330MsAndKeepsOnlyChanges() throws Exception {
        open();
        // The scan is started from 1000 ms to show that it still covers the clip from 0.
        mediaPlayer.seekTo(1000);
        idle(10);
        // The worker is held, so each queued job and its result run in turn here.
        CountDownLatch hold = new CountDownLatch(1);
        // Queues a job that blocks the worker until the latch opens, and waits for
        // AsyncRunner.isIdle, so the scan's jobs stay in the queue where the test can take them.
        AsyncRunner.runAsync(() -> hold.await(1, TimeUnit.MINUTES), result -> { });
        Host.waitFor(AsyncRunner::isIdle);
        activity.findViewById(R.id.scanfaces).performClick();
        Object dialog = activity.dialog;
        assertNotNull(dialog);
        activity.findViewById(R.id.scanfaces).performClick();
        // A second click while the scan's dialog is up opens no new dialog.
        assertSame(dialog, activity.dialog);
        // Each job the scan queued is taken off AsyncRunner's queue and run on the test thread,
        // with a 10 ms idle after each to deliver its result.
        for (Runnable job; (job = AsyncRunner.INSTANCE.getQueue().poll()) != null; idle(10))
            job.run();
        // Releases the blocking job; the dialog is gone once the scan's results are in.
        hold.countDown();
        assertNull(activity.dialog);

        // The whole clip is scanned from 0, and a range starts where the face moved.
        ArrayList<FaceRange> ranges = player.getRanges();
        assertEquals(2, ranges.size());
        assertEquals(0, ranges.get(0).getStart());
        // Frames 0 to 990 show the face in one place and give one range; the face moves at 1320,
        // which starts the second range; the frames at 1650 and 1980 match 1320 and add none.
        assertEquals(1320, ranges.get(1).getStart());
        float scale = player.getScale();
        // The expected box is the rect (8, 87)–(152, 231) times the player's scale, passed through
        // FaceRange.lerpRect with 1.4; only left and bottom are compared, within half a pixel.
        RectF expected = FaceRange.lerpRect(new RectF(8 * scale, 87 * scale, 152 * scale, 231 * scale), 1.4f);
        RectF found = ranges.get(0).getRects().valueAt(0);
        assertEquals(expected.left, found.left, 0.5);
        assertEquals(expected.bottom, found.bottom, 0.5);
        // The face moved 120 px, from x 80 to x 200, so the second range's box lies 120 scaled
        // pixels further along.
        assertEquals(expected.left + 120 * scale, ranges.get(1).getRects().valueAt(0).left, 0.5);
        // Paused at 1000, the box shown is the one of the range at 0.
        idle(100);
        ArrayList<Path> shown = ReflectionHelpers.getField(videoView, "faces");
        assertEquals(1, shown.size());
        RectF bounds = new RectF();
        shown.get(0).computeBounds(bounds, true);
        // At 1000 ms, which is before 1320, the path drawn is the box of the range at 0.
        assertEquals(found.left, bounds.left, 0.5);
    }

    @Test
    public void theToolMenusSetShapeAndStyle() {
        open();
        ToolsLayout tools = activity.findViewById(R.id.tools);
        ToolBarButton shape = (ToolBarButton) tools.getChildAt(0);
        // The first tool sets the shape through a popup menu, whose listener the test calls
        // directly with the circle item.
        shape.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_circle));
        assertEquals(CensorShapes.ShapeType.Oval, player.getFaceType());
        assertEquals("circle", shape.getText().toString());
        // Choosing circle sets the Oval shape and changes the button's label and top icon.
        assertEquals(R.drawable.ic_oval_painter_light_24px, shadowOf(shape.getCompoundDrawables()[1]).getCreatedFromResId());

        ToolBarButton fill = (ToolBarButton) tools.getChildAt(1);
        fill.performClick();
        // The first click on the fill tool shows no new popup; the second click opens its menu.
        assertSame(menu, ShadowPopupMenu.getLatestPopupMenu());
        fill.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_blur));
        // Picking blur sets the BLUR style and the button's label.
        assertEquals(CensorShapes.CensorStyle.BLUR, player.getFaceMode());
        assertEquals(app.getString(R.string.blur), fill.getText().toString());
    }

    @Test
    public void resetAsksBeforeClearingTheBoxes() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        activity.findViewById(R.id.reset).performClick();
        // Reset asks first, with the ask_delete_video message.
        assertEquals(app.getString(R.string.ask_delete_video),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Answering no keeps the box; answering yes clears every range.
        answer(false);
        assertEquals(1, player.getRanges().size());
        activity.findViewById(R.id.reset).performClick();
        answer(true);
        assertTrue(player.getRanges().isEmpty());
    }

    TutorialOverlay overlay() {
        // Looks through the direct children of the window's decor view and returns the tutorial
        // overlay, or null when none is showing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TutorialOverlay)
                return (TutorialOverlay) decor.getChildAt(i);
        return null;
    }

    @Test
    public void theTutorialShowsOnceInTwoSteps() {
        open();
        // The tutorial appears once the looper has run 300 ms after the screen opens.
        idle(300);
        TutorialOverlay overlay = overlay();
        TextView desc = overlay.findViewById(R.id.desc);
        assertEquals(app.getString(R.string.vtut0), desc.getText().toString());
        ArrayList<?> holes = ReflectionHelpers.getField(overlay, "highlights");
        // The first step's first highlight is the scan button's rect, as getViewRect gives it.
        assertEquals(activity.getViewRect(activity.findViewById(R.id.scanfaces)), holes.get(0));

        // The first press goes to the second step, which shows iv_info.
        overlay.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.vtut2), desc.getText().toString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.iv_info).getVisibility());
        overlay.findViewById(R.id.button).performClick();
        // The second press ends the tutorial: after 1000 ms the overlay is gone and "videotut" is
        // saved as false. It is read with true as the default, so an unset value means the
        // tutorial has not been shown.
        idle(1000);
        assertNull(overlay());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("videotut", true));

        // A new screen reads the saved false and shows no overlay.
        open();
        idle(300);
        assertNull(overlay());
    }

    @Test
    public void encodeHandsTheBoxesToTheConversionService() {
        open();
        drag(50, 50, 80, 70, 100, 90);
        // Encoding shows a toast, finishes the screen and starts ConversionService, rather than
        // doing the work on the screen.
        activity.findViewById(R.id.encode).performClick();
        assertEquals(app.getString(R.string.process_in_bg), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConversionService.class.getName(), service.getComponent().getClassName());
        assertEquals(clipUri, service.getData());
        String path = service.getStringExtra("com.videoapp.encode.OUT_PATH");
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FaceCensorAuto");
        // The output file goes under Movies/FaceCensorAuto, named with eight digits, a T and six
        // digits, then .mp4.
        assertTrue(path, path.matches(movies.getPath() + "/\\d{8}T\\d{6}\\.mp4"));
        // The OUTPUT extra is the uri FileUris makes for that same path.
        assertEquals(FileUris.getFileUri(app, new File(path)), service.getParcelableExtra("com.videoapp.encode.OUTPUT"));
        ArrayList<FaceRange> faces = service.getParcelableArrayListExtra("com.videoapp.encode.FACES");
        assertEquals(new RectF(50, 50, 100, 90), faces.get(0).getRects().valueAt(0));
        // The rotation, 90, comes from the clip's metadata; shape Rect and style FILL are what the
        // screen uses when no tool was changed.
        assertEquals(90, service.getIntExtra("com.videoapp.encode.ROTATION", 0));
        assertEquals(CensorShapes.ShapeType.Rect, service.getSerializableExtra("com.videoapp.encode.FACE_TYPE"));
        assertEquals(CensorShapes.CensorStyle.FILL, service.getSerializableExtra("com.videoapp.encode.FACE_MODE"));
        // Playback is not running after the hand-off.
        assertFalse(player.isPlaying());
    }
}
