/*
 * Lets the user open a video, scan it for faces, pick a censor shape and fill style, and hand the
 * export to a background service. onCreate wires the buttons, loads the video Uri from the
 * launching intent and may show a one-time tutorial. scanFaces queues one face detection every 330
 * ms of the video. Each result is scaled, passed through FaceRange.lerpRect and compared with the
 * last recorded face set in faceRects, and only a changed set is stored as a range on the player.
 * startEncode then packs those ranges with the rotation, shape and fill mode into an intent for
 * ConversionService and closes the activity.
 */
package com.dormero.facecensor;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dormero.facecensor.imaging.DialogUtil;
import com.dormero.facecensor.imaging.FaceRegions;
import com.dormero.facecensor.ui.ProgressFragment;
import com.dormero.facecensor.ui.ToolBarButton;
import com.dormero.facecensor.ui.ToolsLayout;
import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;
import com.dormero.facecensor.video.ui.TutorialOverlay;
import com.dormero.facecensor.video.ui.VideoPlayerView;
import com.dormero.facecensor.video.utils.AsyncRunner;
import com.dormero.facecensor.video.utils.ConversionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class VideoActivity extends AppCompatActivity {
    /**
     * Tag for the debug log lines written in onCreate and onActivityResult.
     */
    private static String TAG = "VideoActivity";

    /**
     * Set by loadVideo from the intent data and sent as the data Uri of the export intent.
     */
    Uri videoUri;
    VideoPlayerView playerView;
    ProgressFragment dialog;
    /**
     * Checked when the last detection job finishes: true resumes playback and is reset, false only
     * refreshes the preview frame.
     */
    boolean scanPending = false;
    /**
     * Last position passed to detectFacesAt; a repeated position is skipped, and the initial -1
     * lets the first call at 0 through.
     */
    private int lastScanPos = -1;
    View scanButton;
    /**
     * Face set most recently stored as a range, keyed by index 0..n-1; updateFaces compares new
     * results against it, and it is cleared when a scan's jobs are done.
     */
    SparseArray<RectF> faceRects = new SparseArray<>();
    Paint paint = new Paint();


    /**
     * Takes the video Uri from the intent's data and gives it to the player; with no Uri it shows
     * a toast and closes the activity.
     */
    private void loadVideo(Intent data) throws FileNotFoundException {
        videoUri = data.getData();

        if (videoUri != null) {
            playerView.setVideoURI(videoUri);
        }
        else {
            Toast.makeText(this, "Can't open video file", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Multiplies every edge in place about the origin, so position scales along with size:
     * (10,20,30,40) with sc 2 becomes (20,40,60,80).
     */
    static void scaleRect(RectF v, float sc) {
        v.set(v.left * sc, v.top * sc, v.right * sc, v.bottom * sc);
    }


    /**
     * The anchor is cast to ToolBarButton, so it must be one; picking an item sets the player's
     * face shape and updates that button's icon and lowercased label.
     */
    private void showShapeMenu(View anchor) {
        final ToolBarButton image = (ToolBarButton) anchor;

        PopupMenu menu = new PopupMenu(this, anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_circle: {
                       playerView.setFaceType(CensorShapes.ShapeType.Oval);
                       image.setImageResource(R.drawable.ic_oval_painter_light_24px);
                       image.setText(getString(R.string.circle).toLowerCase());
                    }break;

                    case R.id.menu_rect: {
                        playerView.setFaceType(CensorShapes.ShapeType.Rect);
                        image.setImageResource(R.drawable.ic_rectangle_painter_light_24px);
                        image.setText(getString(R.string.rect).toLowerCase());
                    }break;
                }
                return false;
            }
        });

        // The listener matches ids from R.menu.shape_menu, so these items must come from that menu
        // resource.
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.shape_menu, menu.getMenu());
        menu.show();

    }

    /**
     * Same pattern as showShapeMenu for the fill style (fill, blur, pixelate), except that the
     * labels are not lowercased.
     */
    private void showFillMenu(View anchor) {
        final ToolBarButton image = (ToolBarButton) anchor;

        PopupMenu menu = new PopupMenu(this, anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_fill: {
                        playerView.setFaceMode(CensorShapes.CensorStyle.FILL);
                        image.setImageResource(R.drawable.ic_fill);
                        image.setText(getString(R.string.fill));
                    }break;

                    case R.id.menu_blur: {
                        playerView.setFaceMode(CensorShapes.CensorStyle.BLUR);
                        image.setImageResource(R.drawable.ic_blur);
                        image.setText(getString(R.string.blur));
                    }break;

                    case R.id.menu_pixelate: {
                        playerView.setFaceMode(CensorShapes.CensorStyle.PIXELATE);
                        image.setImageResource(R.drawable.ic_pixelate);
                        image.setText(getString(R.string.pixelate));
                    }break;
                }
                return false;
            }
        });

        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.fill_menu, menu.getMenu());
        menu.show();

    }

    /**
     * Returns dirName under the external storage root, creating it if needed; returns null if it
     * is missing and cannot be created.
     */
    private File getExternalDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists()) {
            if (dir.mkdirs() == false) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Starts with the vtut0 text and the scan button highlighted; onNext updates the same overlay
     * for each step number the overlay reports.
     */
    private void showTutorial() {
        TutorialOverlay.Builder builder = new TutorialOverlay.Builder(this, new TutorialOverlay.OnStepListener() {
            @Override
            public boolean onNext(TutorialOverlay tutorialOverlay, int step) {
                switch (step) {
                    case 1: {
                        tutorialOverlay.setText(getString(R.string.vtut2));
                        tutorialOverlay.setButtonText(getString(R.string.next));
                        tutorialOverlay.clearHighlights();
                        tutorialOverlay.findViewById(R.id.iv_info).setVisibility(View.VISIBLE);
                        tutorialOverlay.invalidate();
                    }break;

                    // Storing false under "videotut" stops onCreate from showing the tutorial
                    // again; this is the only step that returns true.
                    case 2: {
                        PreferenceManager.getDefaultSharedPreferences(VideoActivity.this).edit()
                                .putBoolean("videotut",false).apply();
                        return true;
                    }

                    // Hides the hand icon and highlights the scan button again using its current
                    // screen rectangle.
                    case 10: {
                        tutorialOverlay.setText(getString(R.string.vtut1));
                        tutorialOverlay.setButtonText(getString(R.string.next));
                        tutorialOverlay.findViewById(R.id.iv_hand).setVisibility(View.GONE);
                        tutorialOverlay.clearHighlights();
                        tutorialOverlay.addHighlight(getViewRect(scanButton));
                        tutorialOverlay.invalidate();
                    }break;

                    default: break;
                }

                return false;
            }
        });

        builder.withText(getString(R.string.vtut0))
               .withButtonText(getString(R.string.next))
               .withHighlight(getViewRect(scanButton)).build().show();
    }

    /**
     * Stops playback and clears the player before collecting the settings the service needs, then
     * finishes so the export runs without this screen.
     */
    private void startEncode() {

        if (playerView.isPlaying()) {
            playerView.pause();
        }

        playerView.clearVideo();

        int degrees = playerView.getVideoRotation();

        // The file is named from the current time inside Movies/FaceCensorAuto, or in the fallback
        // directory that getMoviesDir chooses.
        File out = createOutputFile("FaceCensorAuto");

        // A file left from an export in the same second would have the same name, so it is removed
        // before the service writes.
        if (out.exists()) {
            out.delete();
        }

        // The authority must match the FileProvider declared as package name plus ".provider"; the
        // same string is used in every FileProvider call here.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", out);

        createViewPendingIntent(out);

        final Intent exportIntent = new Intent(this, ConversionService.class);
        exportIntent.setData(videoUri);
        exportIntent.putExtra("com.videoapp.encode.OUT_PATH", out.getPath());
        exportIntent.putParcelableArrayListExtra("com.videoapp.encode.FACES", getFaceRanges());
        exportIntent.putExtra("com.videoapp.encode.ROTATION", degrees);
        exportIntent.putExtra("com.videoapp.encode.FACE_TYPE", playerView.getFaceType());
        exportIntent.putExtra("com.videoapp.encode.FACE_MODE", playerView.getFaceMode());
        exportIntent.putExtra("com.videoapp.encode.OUTPUT", uri);

        // Android O (API 26) limits starting services from the background, so a foreground service
        // start is used there; such a service must soon call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(exportIntent);
        else
            startService(exportIntent);

        // Notify User
        Toast toast = Toast.makeText(this, R.string.process_in_bg, Toast.LENGTH_LONG);
        toast.show();

        finish();
    }

    /**
     * Builds a viewer intent for the file with read permission and wraps it with
     * createPendingResult, so sending it delivers request code 6662 to onActivityResult.
     */
    PendingIntent createViewPendingIntent(File file) {

        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri)
                .setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return createPendingResult(6662, viewIntent, 0);
    }


    /**
     * Returns the view's bounds in screen coordinates, or null for a null view; a view at
     * (100,200) sized 48x48 gives Rect(100,200,148,248). The tutorial uses this to place its
     * highlights.
     */
    public Rect getViewRect(View view )
    {
        if (view == null) return null;
        Rect r = null;
        int[] location = {0,0};
        try {
            view.getLocationOnScreen(location);
            r = new Rect();
            r.left = location[0];
            r.top = location[1];
            r.right = r.left + view.getWidth();
            r.bottom = r.top + view.getHeight();
        } catch (NullPointerException e) {}
        return r;
    }

    /**
     * Prefers dirName inside the public Movies directory; if that cannot be created it falls back
     * to getExternalDir, which can return null.
     */
    public File getMoviesDir(String dirName) {

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), dirName);
        if (!file.exists()) {
            if (file.mkdirs() == false) {
                return getExternalDir(dirName);
            }
        }
        return file;
    }

    void scanFaces() {

        // Skips the call while detection jobs are still queued, so a second tap cannot start an
        // overlapping scan.
        if (AsyncRunner.isIdle() == false) return;

        if (playerView.getCurrentPos() < playerView.getDuration()) {
            // All stored ranges are cleared first, so each scan rebuilds them from the start of
            // the video.
            playerView.clearRangesFrom(0);

            showDialog("");

            // Samples one frame every 330 ms: a 1000 ms video queues jobs at 0, 330, 660 and 990.
            for (int i = 0; i < playerView.getDuration(); i += 330) {
                detectFacesAt(i);
            }
        }
    }

    /**
     * Queues one detection job for the frame at position; its callback decides whether the result
     * starts a new range.
     */
    void detectFacesAt(final int  position) {
        if (lastScanPos == position) return;
        lastScanPos = position;

        AsyncRunner.runAsync(new Callable<RectF[]>() {
                                 public RectF[] detectFaces() {
                                     Pair<Integer, Bitmap> result = playerView.getFrame(position);

                                     // A missing or recycled frame gives an empty array, which the
                                     // callback treats as a frame with no faces.
                                     if (result == null || result.second == null || result.second.isRecycled())
                                         return new RectF[0];

                                     return FaceRegions.detectFaceRects(result.second);
                                 }

                                 @Override
                                 public RectF[] call() {
                                     return detectFaces();
                                 }
                             },
                new AsyncRunner.Callback<RectF[]>() {
                    @Override
                    public void onResult(RectF[] rects) {
                        List<RectF> faces = new ArrayList<>();

                        if (rects != null && rects.length > 0) {
                            for (RectF r : rects) {
                                // Brings detector coordinates into the player's coordinate space
                                // using the player's scale before the rect is passed to lerpRect
                                // with factor 1.4.
                                scaleRect(r, playerView.getScale());
                                faces.add(FaceRange.lerpRect(r, 1.4f));
                            }
                        }

                        // A range is recorded only when the face set differs from the one recorded
                        // before this callback, so a run of similar frames stores a single range
                        // at its first position.
                        if (updateFaces(faces)) {
                            playerView.setRanges(position, faces);
                        }

                        // Runs only after the last queued job: clearing faceRects makes the next
                        // scan compare from empty, and the progress dialog is closed here.
                        if (AsyncRunner.isIdle()) {

                            faceRects.clear();
                            dismissDialog();

                            if (scanPending) {
                                scanPending = false;
                                playerView.play();
                            }
                            else {
                                // update preview frame
                                playerView.refresh();
                            }
                        }
                    }
                });
    }


    /**
     * Index 0 opens the shape menu and 1 the fill menu; other indexes do nothing. It is only
     * reached when a tool is reselected.
     */
    void onToolSelected(View view, int index) {
        switch (index) {
            case 0: {
                showShapeMenu(view);
            } break;

            case 1: {
                showFillMenu(view);
            } break;

            default: break;
        }
    }

    /**
     * True when the centers are strictly closer than threshold: centers (0,0) and (3,4) are 5
     * apart, so a threshold of 5 gives false.
     */
    boolean isNear(RectF a, RectF b, float threshold) {

        double dx = a.centerX() - b.centerX();
        double dy = a.centerY() - b.centerY();
        double distance = Math.hypot(dx, dy);

        return distance < threshold;
    }


    /**
     * Returns true and replaces faceRects when the count differs, an index is missing, or the face
     * at the same index has moved too far; faces are matched only by list order. An empty result
     * with an empty faceRects returns false, so no range is stored.
     */
    boolean updateFaces(List<RectF> list) {

        boolean updateAll = faceRects.size() != list.size();

        for (int i = 0; !updateAll && i < list.size(); i++) {
            if (faceRects.indexOfKey(i) <= -1) {
                updateAll = true;
                break;
            }

            RectF a = faceRects.get(i);
            RectF b = list.get(i);
            // The allowed movement scales with the stored face's diagonal: a 30x40 rect has
            // diagonal 50, so a player threshold of 0.2 allows less than 10 units of center
            // movement.
            double threshold = playerView.getThreshold() * Math.hypot(a.right - a.left, a.bottom - a.top);

            if (!isNear(a, b, (float)threshold)) {
                updateAll = true;
                break;
            }
        }

        if (updateAll) {
            faceRects.clear();

            for (int i = 0; i < list.size(); i++) {
                // Copies are stored so later changes to the list's rects, which also go to
                // setRanges, do not alter the comparison baseline.
                faceRects.put(i, new RectF(list.get(i)));
            }
        }

        return updateAll;
    }


    File createOutputFile(String moviesDirName) {
        // The yyyyMMdd'T'HHmmss pattern gives a sortable local timestamp, so names are unique only
        // to the second.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        String filename = format.format(new Date()) + ".mp4";
        File movieFilesPath = getMoviesDir(moviesDirName);
        return new File(movieFilesPath, filename);
    }

    /**
     * The player owns the face ranges; this list is sent as a parcelable extra to the conversion
     * service.
     */
    ArrayList<FaceRange> getFaceRanges() {
        return playerView.getRanges();
    }

    /**
     * Opens the file in an external viewer through a FileProvider Uri with temporary read
     * permission, or shows a toast if the file does not exist.
     */
    void openVideo(File videoFile) {
        if (videoFile.exists()) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", videoFile);
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setDataAndType(uri, "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        else {
            Toast.makeText(this, getString(R.string.open_fail), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Acts only when the fragment is attached; exceptions from dismiss are ignored, and finally
     * clears the reference in every case so a later call is a no-op.
     */
    void dismissDialog() {
        if (dialog != null && dialog.isAdded()) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
            } finally {
                dialog = null;
            }
        }
    }

    void showDialog(String message) {
        // Keeps the progress fragment so dismissDialog can close it when the scan's last job
        // finishes.
        dialog = ProgressFragment.showProgress(getSupportFragmentManager());
    }

    /**
     * Request code 6662 comes from the pending result built in createViewPendingIntent; request
     * code 2 with RESULT_OK carries a video Uri to load.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onAcitivityResult() VideoActivity");

        if (requestCode == 6662) {
            dismissDialog();
            File output = new File(Environment.getExternalStorageDirectory(), "video_out.mp4");
            openVideo(output);
        }
        else if (resultCode == RESULT_OK) {

            if (requestCode == 2) {
                try {
                    loadVideo(data);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // user press back key
        else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplicationContext(), "Cancelled!", Toast.LENGTH_LONG).show();
        }
        else if (resultCode == 6662) {
            dismissDialog();
            File output = new File(Environment.getExternalStorageDirectory(), "video_out.mp4");
            openVideo(output);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate() VideoActivity");

        setContentView(R.layout.activity_video);

        scanButton = findViewById(R.id.scanfaces);
        // A tap starts a full-video face scan; scanFaces ignores it while jobs are still running.
        scanButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanFaces();
                }
            }
        );

        findViewById(R.id.encode).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any Throwable from the export setup is caught and printed, so a failure
                        // leaves the activity open instead of crashing it.
                        try {
                            startEncode();
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        findViewById(R.id.reset).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation first; only "yes" clears every stored range from
                        // position 0.
                        DialogUtil.showConfirm(VideoActivity.this, "",
                                getString(R.string.ask_delete_video),
                                new int[]{R.string.yes, R.string.no},
                                new DialogUtil.ConfirmCallback() {
                                    @Override
                                    public void onConfirm(boolean yes) {
                                        if (yes) playerView.clearRangesFrom(0);
                                    }
                                });
                    }
                }
        );

        // The player view is the layout root and also receives the separate buttons container.
        playerView = findViewById(R.id.root);
        playerView.setButtonsView(findViewById(R.id.buttons));
        playerView.setListener(new VideoPlayerView.PlaybackListener() {
            @Override
            public void onComplete() {
            }
        });

        ToolsLayout tools = findViewById(R.id.tools);
        tools.setCurrent(0); // default tool
        // onToolSelected is empty, so a first tap only switches tools; the menus open only when
        // the current tool is tapped again.
        tools.setListener(new ToolsLayout.OnToolSelectedListener() {
            @Override
            public boolean shouldIntercept(int index) {
                return false;
            }

            @Override
            public void onToolSelected(View view, int index) {
            }

            @Override
            public void onToolReselected(View view, int index) {
                VideoActivity.this.onToolSelected(view, index);
            }
        });

        try {
            // The launching intent's data is the video to edit; an exception here shows a failure
            // toast and closes the activity.
            loadVideo(getIntent());
        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.open_fail, Toast.LENGTH_LONG).show();
            finish();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the tutorial shows until its last step stores false.
        boolean tutorialPending = preferences.getBoolean("videotut", true);

        if (tutorialPending) {
            // show tutorial after layout is ready
            playerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTutorial();
                }
            }, 250);
        }
    }

    @Override
    protected void onPause() {
        // Playback is paused whenever the activity leaves the foreground, with a null check in
        // case the view was never set.
        if (playerView != null) {
            if (playerView.isPlaying()) {
                playerView.pause();
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Releases the player's resources once the activity is no longer visible.
        playerView.release();
        super.onStop();
    }
}
