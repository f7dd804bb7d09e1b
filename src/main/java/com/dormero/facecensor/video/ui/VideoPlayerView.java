/*
 * Wraps a VideoViewEx inflated from a layout together with a seek bar, a play button, a controls
 * panel and four arrow buttons. Most public methods forward to the inner view and return a fixed
 * default when it is null. Events from the inner view flow back through playerListener: preparing
 * sets the seek bar's range, position updates move it, and completion shows the controls and
 * notifies the PlaybackListener. The controlsVisible flag is shared by hideControls and
 * showControls. The arrow buttons move the selected face only after setButtonsView attaches the
 * touch handler that init creates.
 */
package com.dormero.facecensor.video.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dormero.facecensor.video.R;
import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;
import com.dormero.facecensor.video.utils.RepeatingTouchListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom view that embeds a video player along with its controls (play button, seek bar)
 * and the arrow buttons used to move the selected face.
 */

public class VideoPlayerView extends RelativeLayout {

    private VideoViewEx videoView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private View controlsView;
    private PlaybackListener listener;
    private View buttonsView;

    boolean controlsVisible = true;

    public VideoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with no parent and then adding the result keeps the layout as a single child
        // of this view.
        View v = inflate(context, R.layout.video_view_ex, null);
        addView(v);
        videoView = findViewById(R.id.video_texture_view);
        videoView.setListener(playerListener);
        playButton = findViewById(R.id.play_button);
        controlsView = findViewById(R.id.video_controls);
        seekBar = findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        playButton.setOnClickListener(playClickListener);

        setOnClickListener(rootClickListener);
        // Only the four arrow buttons passed through setButtonsView receive this handler, which is
        // built around arrowClickListener.
        touchHandler = new RepeatingTouchListener(100,100, arrowClickListener);
    }

    private final VideoViewEx.Listener playerListener = new VideoViewEx.Listener() {
        @Override
        public void onPrepared() {

            seekBar.setProgress(0);
            // The maximum is the video duration, so seek bar progress uses the same units as
            // positions and can go straight to requestFrame.
            seekBar.setMax(videoView.getDuration());
        }

        @Override
        public void onPosition(int position) {
            seekBar.setProgress(position);
        }

        @Override
        public void onSelectionChanged(boolean selected) {

        }

        @Override
        public void onCompletion() {
            showControls();
            playButton.setImageResource(R.drawable.ic_play_arrow_24dp);
            if (listener != null) {
                listener.onComplete();
            }
        }
    };

    public interface PlaybackListener {
        void onComplete();
    }

    RepeatingTouchListener touchHandler;
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Records whether a drag paused playback, so that releasing the thumb can resume it.
        boolean wasPlaying = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && videoView != null) {
                // Only drags by the user request a frame; progress set from onPosition has
                // fromUser false and does not seek.
                videoView.requestFrame(progress);
                invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback is paused for the whole drag, so frames requested by onProgressChanged are
            // not overwritten by playback.
            if (videoView != null && videoView.isPlaying()) {
                pause();
                wasPlaying = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // If the drag paused playback, releasing resumes it; otherwise play() followed at once
            // by pause() leaves the player paused with the play icon showing.
            if (wasPlaying) {
                if (videoView != null && !videoView.isPlaying()) {
                    play();
                }
            } else {
                if (!videoView.isPlaying()) {
                    play();
                    pause();
                }
            }
            // Reset so that the next drag starts without a stale flag.
            wasPlaying = false;
        }
    };

    OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pausing through the button also fires onComplete, the same callback used when
            // playback reaches the end.
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    pause();
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else {
                    play();
                }
            }
        }
    };

    OnClickListener rootClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // A tap hides the controls only while the video plays; while paused they stay visible,
            // and once hidden, any tap brings them back.
            if (controlsVisible) {
                if (videoView != null && videoView.isPlaying()) {
                    hideControls();
                }
            } else {
                showControls();
            }

        }
    };

    OnClickListener arrowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The position of each id in arrowIds selects the direction: 0 left (dx -1), 1 up (dy
            // -1), 2 right (dx +1), 3 down (dy +1). For arrowUp, index 1 gives (0, -1). An unknown
            // id gives -1, which matches no case, so dragSelected receives (0, 0).
            int viewId = v.getId();
            int[] arrowIds = new int[]{
                    R.id.arrowLeft,
                    R.id.arrowUp,
                    R.id.arrowRight,
                    R.id.arrowDown
            };
            float dx = 0, dy = 0;
            int i = indexOf(viewId, arrowIds);
            switch (i) {
                case 0:
                    dx = -1;
                    break;
                case 1:
                    dy = -1;
                    break;
                case 2:
                    dx = 1;
                    break;
                case 3:
                    dy = 1;
            }

            videoView.dragSelected(dx, dy);
        }
    };

    /**
     * Returns early when the controls are already hidden, so repeated calls do not restart the
     * animations.
     */
    private void hideControls() {

        if (!controlsVisible) {
            return;
        }

        controlsVisible = false;

        // The fill-after setting keeps the button invisible after the fade, and
        // setClickable(false) stops taps on the invisible button.
        AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
        alpha.setDuration(200);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        playButton.startAnimation(alpha);
        playButton.setClickable(false);

        // The controls panel slides down by the min_touch dimension in pixels over 200 ms and
        // stays there.
        int minTouch = getResources().getDimensionPixelSize(R.dimen.min_touch);
        TranslateAnimation animation = new TranslateAnimation(0,0,0, minTouch);
        animation.setDuration(200);
        animation.setFillAfter(true);
        controlsView.startAnimation(animation);
    }

    /**
     * Mirrors hideControls: fades the play button back in, makes it clickable, and slides the
     * panel up from min_touch to its resting place.
     */
    private void showControls() {

        if (controlsVisible) {
            return;
        }

        controlsVisible = true;
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        alpha.setDuration(200);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        playButton.startAnimation(alpha);
        playButton.setClickable(true);

        int minTouch = getResources().getDimensionPixelSize(R.dimen.min_touch);
        TranslateAnimation animation = new TranslateAnimation(0,0, minTouch, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        controlsView.startAnimation(animation);
    }

    /**
     * Linear search that returns the index of the first match, or -1 when the value is absent or
     * the array is empty.
     */
    int indexOf(int value, int[] array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    /**
     * get a single frame from the video at the given position.
     */
    public Pair<Integer, Bitmap> getFrame(int position) {
        // Returns null when there is no inner view; otherwise returns the Pair from getFrameAt
        // unchanged.
        if (videoView != null) {
            return videoView.getFrameAt(position);
        }
        return null;
    }

    /**
     * Does nothing while already playing; otherwise starts playback and switches the button to the
     * pause icon.
     */
    public void play() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.play();
            playButton.setImageResource(R.drawable.ic_pause_24dp);
        }
    }

    /**
     * Hands the face rectangles for the given position to the inner view's loadFaces.
     */
    public void setRanges(int position, List<RectF> rects){
        if(videoView != null){
            videoView.loadFaces(position, rects);
        }
    }

    public void refresh(){
        // A seek in place shows the boxes of the range that covers the current position.
        if(videoView != null)
            videoView.seekTo(videoView.getCurrentPosition());
    }

    public void clearRangesFrom(int pos){
        if(videoView != null)
            videoView.clearRangesFrom(pos);
    }

    /**
     * Does nothing unless playing; otherwise pauses and restores the play icon.
     */
    public void pause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_24dp);
        }
    }

    public void release() {
        if(videoView != null)
            videoView.release();
    }

    /**
     * Clears the video by passing a null URI, and any exception from doing so is dropped.
     */
    public void clearVideo() {
        if (videoView != null) {
            try {
                videoView.setVideoURI(null);
            } catch (Exception ex) {
                //failed to set video
            }
        }
    }

    /**
     * A constant 1/200, that is 0.005, independent of the loaded video.
     */
    public float getThreshold(){
        return  1F/200F;
    }

    public boolean isPlaying(){
        return videoView != null && videoView.isPlaying();
    }

    public Pair<Integer, Bitmap> getCurrentFrame(){
        if(videoView != null)
            return videoView.getCurrentFrame();
        return null;
    }

    public int getCurrentPos(){
        if(videoView != null)
            return videoView.getCurrentPosition();
        return 0;
    }

    public int getDuration(){
        if(videoView != null)
            return videoView.getDuration();
        return 0;
    }

    /**
     * Falls back to FILL when there is no inner view.
     */
    public CensorShapes.CensorStyle getFaceMode(){
        if(videoView != null)
            return videoView.getFaceMode();
        return CensorShapes.CensorStyle.FILL;
    }

    /**
     * Falls back to Rect when there is no inner view.
     */
    public CensorShapes.ShapeType getFaceType(){
        if(videoView != null)
            return videoView.getFaceType();
        return CensorShapes.ShapeType.Rect;
    }

    /**
     * Returns null rather than an empty list when there is no inner view.
     */
    public ArrayList<FaceRange> getRanges(){
        if(videoView != null)
            return videoView.getRanges();
        return null;
    }

    public float getScale(){
        return videoView.getViewScale();
    }

    public int getSizedHeight(){
        return videoView != null ? videoView.getSizedHeight() : 0;
    }

    public int getSizedWidth(){
        return videoView != null ? videoView.getSizedWidth() : 0;
    }

    public int getVideoRotation(){
        if(videoView != null) {
            return videoView.getVideoRotation();
        }
        return 0;
    }

    /**
     * v must contain all four arrow ids. Each arrow shares the single touchHandler, which tells
     * them apart in arrowClickListener by view id.
     */
    public void setButtonsView(View v){
        buttonsView = v;
        buttonsView.findViewById(R.id.arrowLeft).setOnTouchListener(touchHandler);
        buttonsView.findViewById(R.id.arrowUp).setOnTouchListener(touchHandler);
        buttonsView.findViewById(R.id.arrowRight).setOnTouchListener(touchHandler);
        buttonsView.findViewById(R.id.arrowDown).setOnTouchListener(touchHandler);
    }

    public void setFaceMode(CensorShapes.CensorStyle style){
        if(videoView != null)
            videoView.setFaceMode(style);
    }

    public void setFaceType(CensorShapes.ShapeType type){
         if(videoView != null)
             videoView.setFaceType(type);
    }

    /**
     * Holds one listener, and a new call replaces the old one; null is allowed because every call
     * site checks for it.
     */
    public void setListener(PlaybackListener listener){
        this.listener = listener;
    }

    /**
     * With no inner view this does nothing and throws nothing; otherwise any exception from the
     * inner view is rethrown as FileNotFoundException carrying its text.
     */
    public void setVideoURI(Uri videoUri) throws FileNotFoundException {
        if(videoView != null){
            try {
                videoView.setVideoURI(videoUri);
            }catch (Exception ex){
                // The caller shows that the video can't be opened.
                throw new FileNotFoundException(ex.toString());
            }
        }
    }
}
