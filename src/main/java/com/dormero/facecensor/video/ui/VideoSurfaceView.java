/*
 * Shows MediaPlayer output in an OpenGL ES 2 surface by routing the player's frames through a
 * SurfaceTexture into a TextureRender. The player is stored by setMediaPlayer and handed to the
 * renderer again on the GL thread in onResume. onSurfaceCreated then builds a SurfaceTexture on
 * the TextureRender texture, points the player at it, and prepares the player. Frame callbacks set
 * a flag under the renderer's lock, and onDrawFrame consumes that flag to update the texture and
 * transform before drawing. onMeasure fits the view to the video's aspect ratio and resizes the
 * TextureRender, and getLastFrame reads back its bitmap.
 */
package com.dormero.facecensor.video.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.dormero.facecensor.video.utils.TextureRender;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoSurfaceView extends GLSurfaceView {

    FrameRenderer renderer;
    private MediaPlayer mediaPlayer = null;
    int videoWidth = 0;
    int videoHeight = 0;

    protected int viewWidth = 0;
    protected int viewHeight = 0;

    public VideoSurfaceView(Context context) {

        super(context);
        setupRenderer(new FrameRenderer(context));
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupRenderer(new FrameRenderer(context));
    }

    VideoSurfaceView(Context context, FrameRenderer renderer) {
        super(context);
        setupRenderer(renderer);
    }

    public VideoSurfaceView(Context context, MediaPlayer mediaPlayer) {
        super(context);
        setupRenderer(new FrameRenderer(context));
        setMediaPlayer(mediaPlayer);
    }

    private void setupRenderer(FrameRenderer renderer)
    {
        // The ES 2 context version has to be set before setRenderer.
        setEGLContextClientVersion(2);
        this.renderer = renderer;
        setRenderer(this.renderer);
    }

    /**
     * requestLayout makes onMeasure run again with the new video dimensions.
     */
    public void setVideoSize(int width, int height){

        this.videoWidth = width;
        this.videoHeight = height;
        requestLayout();
    }

    protected Bitmap getLastFrame(){
        return renderer.getFrame();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // If either video dimension is zero, the product is zero, so the spec sizes are used
        // unchanged and the renderer is not resized.
        if(videoHeight * videoWidth != 0){

            double vh = videoHeight;
            double vw = videoWidth;
            double aspectRatio = vh / vw;
            double calculatedHeight = width * aspectRatio;
            double targetHeight = height;
            // For a 1920x1080 video with a 1080x1920 spec, the ratio 0.5625 gives 607.5, which
            // fits, so the size becomes 1080x607. With a 1080x500 spec, 607.5 exceeds 500, so the
            // width becomes 500 / 0.5625, that is 888.
            if (calculatedHeight > targetHeight) {
                width = (int) (targetHeight / aspectRatio);
            } else {
                height = (int) calculatedHeight;
            }
            this.renderer.resize(width ,height);
            this.viewWidth = width;
            this.viewHeight = height;
        }
        // Exact specs make the parent measure use the fitted size rather than the offered one.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void onResume() {

        // Queued so that the renderer field is assigned on the GL thread before rendering resumes.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setMediaPlayer(mediaPlayer);
            }
        });
        super.onResume();
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        if (renderer != null)
            renderer.setMediaPlayer(mediaPlayer);
    }

    static class FrameRenderer implements  SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer{

        private SurfaceTexture surfaceTexture;
        private float[] transformMatrix = new float[16];
        /**
         * Set by onFrameAvailable and cleared in onDrawFrame; both accesses hold this renderer's
         * monitor.
         */
        private boolean frameAvailable = false;
        TextureRender frameProcessor = new TextureRender();
        MediaPlayer mediaPlayer;

        public FrameRenderer(Context c){

        }

        public Bitmap getFrame(){
            return frameProcessor.getBitmap();
        }

        public void resize(int w, int h){
            frameProcessor.setSize(w, h);
        }

        public void setMediaPlayer(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            boolean newFrame;
            // The texture is updated only when a frame was flagged; otherwise transformMatrix
            // keeps its previous value for the redraw.
            synchronized (this) {
                newFrame = frameAvailable;
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(transformMatrix);
                    frameAvailable = false;
                }
            }
            try {
                // -1 when no new frame was available, 0 otherwise
                frameProcessor.drawFrame(transformMatrix, newFrame ? 0 : -1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture st) {
            frameAvailable = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            try {
                // The identity matrix lets a draw before the first video frame use no transform.
                Matrix.setIdentityM(transformMatrix, 0);

                frameProcessor.init();

                // Without a player, no SurfaceTexture is created; onDrawFrame still never touches
                // it, because only its listener can set frameAvailable.
                if (mediaPlayer != null) {
                    // A recreated surface replaces the texture of the previous one.
                    if (surfaceTexture != null) surfaceTexture.release();
                    surfaceTexture = new SurfaceTexture(frameProcessor.getTextureId());
                    surfaceTexture.setOnFrameAvailableListener(this);

                    // The local Surface wrapper is released once it has been handed to the player.
                    Surface newSurface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(newSurface);
                    newSurface.release();
                    try {
                        // A failed prepare is only logged, and setup continues.
                        mediaPlayer.prepare();
                    } catch (IOException t) {
                        Log.e("VideoSurfaceView", "media player prepare failed");
                    }
                    // Discards any frame signal raised during setup, so drawing starts from the
                    // next frame that arrives.
                    synchronized (this) {
                        frameAvailable = false;
                    }
                }
            }
            catch(Exception ex) {

            }

        }

    }




}
