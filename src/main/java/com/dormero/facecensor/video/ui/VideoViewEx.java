/*
 * Plays a video through a MediaPlayer and lets the user draw, select, drag and remove censor
 * shapes over it, keeping them as FaceRange keyframes sorted by start position. Touches go to
 * onTouch: a drag on empty space becomes a rect through addRange, a drag of the selected shape
 * becomes a matrix applied by transformRange, and a long press plays the video until release.
 * updateFrame is the shared refresh path: it rebuilds the drawn shapes from the range covering a
 * position and, for non-FILL styles, the fill shader. Frame requests leave a one-thread executor
 * and return to the main thread as message 100.
 */
package com.dormero.facecensor.video.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;
import com.dormero.facecensor.video.model.HandlePath;
import com.dormero.facecensor.video.utils.MediaFileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoViewEx extends VideoSurfaceView {
  /**
   * Callbacks to the host; onPosition is reported from the playback tick only for positions of
   * zero or more.
   */
  public interface Listener{
    void onCompletion();
    void onSelectionChanged(boolean selected);
    void onPrepared();
    void onPosition(int position);
  }
    private Listener listener;
    private Paint dragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to 8 dp in initPlayer; used as the drawn handle size and as the base of the hit radius
     * in selectFaceAt.
     */
    private float handleRadius;
    private float offsetX, offsetY;
    /**
     * Stay 0 until onMeasure has both a view size and a video size; scaleX is passed to every new
     * FaceRange and scales the blur and pixelate strength.
     */
    private float scaleX = 0, scaleY = 0;
    private ParcelFileDescriptor fileDescriptor;
    private MediaPlayer mediaPlayer2;
    private int videoWidth2, videoHeight2;
    private Runnable updateRunnable;
    private Handler frameHandler;
    private final ThreadPoolExecutor executor;
    private boolean playing;
    private int cachedIndex = -1;
    /**
     * Milliseconds between playback ticks when isFastMode is false, against 30 ms in fast mode.
     */
    private final int slowUpdateInterval = 50;
    /**
     * Number of 150 ms hold ticks that must pass before a press turns into a scrub.
     */
    private final int holdFrames = 5;
    private CensorShapes.ShapeType faceType = CensorShapes.ShapeType.Rect;

    int duration;

    long pauseStart;
    long pauseEnd;
    Bitmap frameBitmap;
    /**
     * Highest position already handled; updateFrame ignores any position not greater than this.
     */
    int pendingFrame = -1;
    private boolean resumeAfterFrame = false;

    MediaMetadataRetriever retriever;

  int rotation = 0;

    /**
     * The executor has one worker and an unbounded queue, but requestFrame clears that queue, so
     * at most the newest request waits. The handler runs on the main looper so that updateFrame
     * and seekTo run on the UI thread.
     */
    public VideoViewEx(Context context) {
        super(context);
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // The worker ends when idle, so a discarded view leaves no thread behind.
        executor.allowCoreThreadTimeOut(true);
        frameHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // updateFrame gets the position plus one because requestFrame has set pendingFrame
                // to that same position, and updateFrame only accepts positions greater than
                // pendingFrame.
                if(msg.what == 100){
                    updateFrame(msg.arg1 + 1);
                    seekTo(msg.arg1);
                }
                super.handleMessage(msg);
            }
        };
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself only while playing is set, so stopUpdates ends the loop by
                // clearing the flag and removing the pending post.
                if(playing){
                    int position = getCurrentPosition();
                    updateFrame(position);
                    if(listener != null && position >= 0) listener.onPosition(position);
                    postInvalidate();
                    postDelayed(this, isFastMode() ? 30 : slowUpdateInterval);
                }
            }
        };
        initPlayer();
    }

    /**
     * Same setup as the one-argument constructor, for inflation from layout attributes.
     */
    public VideoViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        frameHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 100){
                    updateFrame(msg.arg1 + 1);
                    seekTo(msg.arg1);
                }
                super.handleMessage(msg);
            }
        };
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if(playing){
                    int position = getCurrentPosition();
                    updateFrame(position);
                    if(listener != null && position >= 0) listener.onPosition(position);
                    postInvalidate();
                    postDelayed(this, isFastMode() ? 30 : slowUpdateInterval);
                }
            }
        };
        initPlayer();
    }

    private int dpToPx(int dps)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getContext().getResources().getDisplayMetrics());
    }

  /**
   * Scans ranges in ascending start order and keeps the in-range one whose start is closest below
   * pos, stopping at the first range that starts after pos. With ranges starting at 0 and 1000
   * that both cover 1500, the one at 1000 wins (gap 500 against 1500). A gap of 10,000,000 or more
   * is never matched.
   */
  FaceRange findRange(int pos){
    int bestStart = 10000000;
    FaceRange result = null;
    for(FaceRange face : ranges){
      if(face.inRange(pos) && pos - face.getStart() < bestStart){
        bestStart = pos - face.getStart();
        result = face;
      }
      if(face.getStart() > pos) break;
    }
    return result;
  }

  long holdStart = 0;
  int holdTicks = 0;
  /**
   * Runs every 150 ms while holdStart is set. The first tick is 150 ms after the press, so the
   * sixth tick (about 900 ms) exceeds holdFrames and starts a scrub. cancelHold clears holdStart,
   * and the next run then resets holdTicks.
   */
  final Runnable holdRunnable = new Runnable() {
    @Override
    public void run() {
        if(holdStart != 0) {
          holdTicks++;
          if(holdTicks <= holdFrames) {
            VideoViewEx.this.postDelayed(this, 150);
            return;
          }
          else if (holdStart != 0) {
            dragPath.reset();
            startScrub();
          }
        }
      holdTicks = 0;
    }
  };
  private Path dragPath = new Path();
  final int minFrameGap = 5;
  /**
   * Adds detected rects at frameTick under keys 0, 1, 2 and so on. When no range starts exactly at
   * frameTick, a new range is made and the shown faces are cleared first. That range copies the
   * covering range's rects only when rects is non-empty.
   */
  public void loadFaces(int frameTick, List<RectF> rects){
    FaceRange range = findRange(frameTick);

    if(range == null || range.getStart() != frameTick){
        selectedFrame = frameTick;
        range = new FaceRange(frameTick, scaleX,
                range != null && rects != null && rects.size() > 0
                        ? range.getRects() : null);
        range.setEnabled(true);
        range.removeLowKeys();
        faces.clear();
        ranges.add(range);
        Collections.sort(ranges, rangeOrder);
    }
    for (int i = 0; i < rects.size(); i++) {
      range.addRect(i, rects.get(i));
      faces.add(makeFace(rects.get(i), i));
    }
  }

  /**
   * The shape path comes from the current faceType, and its two handle points are the rect's
   * top-left and bottom-right corners. The flag passed with the id is true for every shape except
   * Rect.
   */
  HandlePath makeFace(RectF rect, int id){
    HandlePath face = new HandlePath();
    face.setShape(faceType.toPath(rect), new PointF[]{
      new PointF(rect.left, rect.top),
      new PointF(rect.right, rect.bottom),
    });
    face.setHandleFlags(id, faceType != CensorShapes.ShapeType.Rect);
    return face;
  }

  HandlePath selectedFace = null;
  // touch start and current touch coordinates
  float touchStartX, touchStartY, touchX, touchY;
  long lastTouchTime = 0;
  /**
   * ACTION_DOWN may select a shape and arm the hold timer. ACTION_MOVE either drags the selected
   * shape or draws a straight guide line. ACTION_UP turns a guide line into a new shape and ends
   * any scrub.
   */
  public void onTouch(MotionEvent ev){
    touchX = ev.getX();
    touchY = ev.getY();
    switch (ev.getActionMasked()){
      case MotionEvent.ACTION_DOWN:
        touchStartX = touchX; touchStartY = touchY;
        // Selection changes only when the video is neither playing nor scrubbing.
        if(isIdle()) selectFaceAt(touchX, touchY);
        dragPath.reset();
        if(!isPlaying() && !scrubbing) startHold(); else cancelHold();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        cancelHold();
        // A guide line must be longer than 5 px here, and addRange also rejects anything under 15
        // px.
        if(selectedFace == null && !dragPath.isEmpty() && Math.hypot(touchX - touchStartX, touchY - touchStartY) > 5){
          addRange(getCurrentPosition(), touchStartX, touchStartY, touchX, touchY);
          lastTouchTime = System.currentTimeMillis();
          invalidate();
        }
        dragPath.reset();
        if(scrubbing){
          stopScrub();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // With isFastMode false, moves within 3 px of the last reference point are ignored, so
        // small finger jitter neither cancels the hold nor moves the shape.
        if(isFastMode() || Math.hypot(touchX - touchStartX, touchY - touchStartY) > 3) {
          cancelHold();
          if(selectedFace != null){
            // The reference point moves with each accepted step, so the 3 px threshold applies to
            // each step and not to the whole gesture.
            touchStartX = touchX; touchStartY = touchY;
            long timeNow = System.currentTimeMillis();
            // During a scrub, drag updates are limited to one per more than 5 ms.
            if(!scrubbing || (timeNow - lastTouchTime > 5)) {
              lastTouchTime = timeNow;
              Matrix matrix = selectedFace.dragTo(new PointF(touchX, touchY));
              transformRange(getCurrentPosition(), matrix);
            }
          } else {
            cancelHold();
            if(!isPlaying()) {
              dragPath.reset();
              dragPath.moveTo(touchStartX, touchStartY);
              dragPath.lineTo(touchX, touchY);
            }
          }
        }
        invalidate();
        break;
    }
  }

  boolean isFastMode(){
    return false;
  }

  boolean isNewerThanPending(int position){
    return position > pendingFrame;
  }


  /**
   * The search starts at the selected face, if there is one, and wraps around the list. That first
   * candidate gets a 2.2× handle-radius hit area and the rest get 1.7×, so a tap on overlapping
   * shapes keeps the current selection. For example, with three faces and index 1 selected, the
   * order is 1, 2, 0.
   */
  void selectFaceAt(float x, float y){
    PointF pt = new PointF(x, y);
    int start = 0;
    if(selectedFace != null) {
      for (int i = 0; i < faces.size(); i++) {
        if(faces.get(i).equals(selectedFace)){
          start = i; break;
        }
      }
    }
    int index = start >= faces.size() ? 0 : start;
    for (int i = 0; i < faces.size(); i++) {
      HandlePath face = faces.get(index);
      if(face.hitTest(pt, handleRadius * (i == 0 ? 2.2f : 1.7f))) {
        selectedFace = faces.get(index);
        // The face is dropped from the shown list, and its rect is removed from ranges starting 10
        // ms before the current position.
        if(selectedFace.isRemove()){
          faces.remove(selectedFace);
          extendRanges(selectedFace.getHandleId(), getCurrentPosition() - 10);
          selectedFace = null;
        }
        if(listener != null) listener.onSelectionChanged(selectedFace != null);
        invalidate();
        return;
      }
      if(++index >= faces.size()) index = 0;
    }
    selectedFace = null;
    if(listener != null) listener.onSelectionChanged(selectedFace != null);

    invalidate();
  }

  public void dragSelected(float x, float y) {
    if(selectedFace != null) {
      Matrix matrix = selectedFace.translate(x, y);
      transformRange(getCurrentPosition(), matrix);

      invalidate();
    }
  }

  /**
   * Does no decoding itself: it only posts message 100 with the position in arg1 to the given
   * handler.
   */
  static class FrameRequest implements Runnable {
    final int position;
    Handler handler;

    public FrameRequest(int position, Handler handler) {
      this.position = position;
      this.handler = handler;
    }

    @Override
    public void run() {
      Message msg = handler.obtainMessage(100, position, 0);
      msg.sendToTarget();
    }
  }
  /**
   * Clearing the queue before execute drops requests not yet started, so rapid calls end with only
   * the newest position being shown.
   */
  public void requestFrame(int position){
    pendingFrame = position;
    executor.getQueue().clear();
    executor.execute(new FrameRequest(position, frameHandler));
  }

  /**
   * A pos of -1 means the current position. Because ranges are sorted by start, removing from the
   * end until a range starts before pos drops exactly those starting at or after pos.
   */
  public void clearRangesFrom(int pos) {
    if(pos == -1) pos = getCurrentPosition();
    this.faces.clear();
    selectedFace = null;
    if(ranges.size() > 0) {
      for (int i = ranges.size() - 1; i > -1; i--) {
        if (ranges.get(i).getStart() < pos) break;
        ranges.remove(i);
      }
    }
    invalidate();
  }

  /**
   * Walks ranges from the latest start down. Each range starting at or after fromFrame loses
   * faceId, and any range left empty is collected. The first range starting before fromFrame is
   * copied into a new range at fromFrame without faceId, so the face stays before fromFrame and is
   * gone from there on.
   */
  void extendRanges(int faceId, int fromFrame){
    List<FaceRange> removeRanges = new ArrayList<>();
    for (int i = ranges.size() - 1; i > -1 ; i--) {
      if(ranges.get(i).getStart() < fromFrame) {
        FaceRange newRange = new FaceRange(fromFrame, scaleX, ranges.get(i).getRects());
        newRange.removeRect(faceId);
        ranges.add(newRange);
        Collections.sort(ranges, rangeOrder);
        break;
      }
      ranges.get(i).removeRect(faceId);
      if(ranges.get(i).size() == 0) removeRanges.add(ranges.get(i));
    }
    if(removeRanges.size() > 0) ranges.removeAll(removeRanges);
  }

  boolean scrubbing = false;
  long lastSeekTime = -1;
  public void seekTo(int position) {
    if(mediaPlayer2 != null) mediaPlayer2.seekTo(position);
  }

  /**
   * Passes the reached position plus one so that it counts as newer than pendingFrame.
   */
  final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
    @Override
    public void onSeekComplete(MediaPlayer mp) {
      updateFrame(mp.getCurrentPosition() + 1);
      invalidate();
    }
  };

  public void release(){

  }

  public int getDuration(){
    return mediaPlayer2 != null ? mediaPlayer2.getDuration() : 0;
  }

  /**
   * Returns 0 with no player and -1 if the player throws, so callers check for a negative
   * position.
   */
  public int getCurrentPosition(){
    try {
      return mediaPlayer2 != null ? mediaPlayer2.getCurrentPosition() : 0;
    } catch (Exception e) {
      return -1;
    }
  }

  int getSizedHeight(){
    return viewHeight;
  }

  int getSizedWidth(){
    return viewWidth;
  }

  /**
   * Sets up the paints and the player. onCompletion stops the tick loop and resets pendingFrame to
   * 0. onPrepared records the video size and duration, reads the rotation and seeks to the start.
   */
  void initPlayer(){
    handleRadius = dpToPx(8);
    dragPaint.setColor(Color.RED);
    dragPaint.setStrokeWidth(8);
    dragPaint.setStyle(Paint.Style.STROKE);
    fillPaint.setColor(Color.BLACK);
    fillPaint.setStrokeWidth(1f);
    fillPaint.setStyle(Paint.Style.FILL);
    handlePaint.setColor(Color.RED);
    handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);


    mediaPlayer2 = new MediaPlayer();
    setMediaPlayer(mediaPlayer2);
    mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        stopUpdates();
        pendingFrame = 0;
        if(listener != null) listener.onCompletion();
      }
    });
    mediaPlayer2.setOnSeekCompleteListener(seekListener);
    mediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        videoHeight2 = mp.getVideoHeight();
        videoWidth2 = mp.getVideoWidth();
        // The retriever is created once per video. If reading rotation fails, the exception is
        // ignored and rotation stays 0.
        if(retriever == null && fileDescriptor != null && fileDescriptor.getFileDescriptor() != null)
          try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fileDescriptor.getFileDescriptor());
            String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if(rotationString != null) rotation = Integer.parseInt(rotationString);
          } catch (Exception e) {

          }
        duration = mp.getDuration();
        // Seeking to 0 on prepare makes the seek listener run updateFrame for the first frame.
        mp.seekTo(0);
        if(listener != null) try {listener.onPrepared();} catch (Exception e) {}
        setVideoSize(videoWidth2, videoHeight2);
      }
    });
  }

  /**
   * Shapes are painted with fillPaint, which is solid black for FILL or the frame shader
   * otherwise. The selected shape gets red handle circles, and its second point gets a white
   * cross.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if(faces != null && faces.size() > 0) for (Path path : faces) canvas.drawPath(path, fillPaint);
    if(!dragPath.isEmpty()) canvas.drawPath(dragPath, dragPaint);
    if(selectedFace != null) {
      for (PointF point : selectedFace.getPoints()) {
        canvas.drawCircle(point.x, point.y, handleRadius, handlePaint);
      }
      PointF deletePt = selectedFace.getPoints().get(1);
      if(deletePt != null){
        // Half the cross arm length; with a 16 px handle radius, delta is 7, so each stroke spans
        // 14 px.
        float delta = (handleRadius - 2) / 2.0f;
        handlePaint.setColor(Color.WHITE);
        canvas.drawLine(deletePt.x - delta, deletePt.y + delta, deletePt.x + delta, deletePt.y - delta, handlePaint);
        canvas.drawLine(deletePt.x - delta, deletePt.y - delta, deletePt.x + delta, deletePt.y + delta, handlePaint);
        // handlePaint is shared with the circles, so its red color is restored after drawing the
        // cross.
        handlePaint.setColor(Color.RED);
      }
    }
  }

  int selectedFrame = 0;

  void startUpdates(){
    playing = true;
    post(updateRunnable);
  }
  void stopUpdates(){
    playing = false;
    removeCallbacks(updateRunnable);
  }

  /**
   * Resetting lastFrameIndex and selectedFrame to -1 makes the next updateFrame rebuild both the
   * shader and the shape list with the new type.
   */
  public void setFaceType(CensorShapes.ShapeType shapeType) {
    faceType = shapeType;
    lastFrameIndex = -1;
    selectedFrame = -1;
    updateFrame(pendingFrame + 1);
    postInvalidate();
  }

  public CensorShapes.ShapeType getFaceType() {
    return faceType;
  }

  public float getViewScale() {
    return scaleX;
  }

  public int getVideoHeight() {
    return videoHeight2;
  }

  public int getVideoWidth() {
    return videoWidth2;
  }

  public int getVideoRotation() {
    return rotation;
  }

  boolean isIdle(){
    return !isPlaying() && !scrubbing;
  }

  public void pause() {
    stopUpdates();
    try {
      mediaPlayer2.pause();
    } catch (Exception e) {
    }
  }

  void clearSelection(){
    if(selectedFace != null) {
      selectedFace = null;
      if(listener != null) listener.onSelectionChanged(selectedFace != null);
    }
  }

  /**
   * holdStart of 0 means no hold is armed, so a second press does not start a second timer.
   */
  void startHold(){
    if(holdStart == 0) {
      holdStart = System.currentTimeMillis();
      removeCallbacks(holdRunnable);
      postDelayed(holdRunnable, 150);
    }
  }

  void cancelHold(){
    holdStart = 0;
  }

  /**
   * The rect goes into the range starting exactly at position, created from the covering range's
   * rects if needed, and into every later range. The new shape therefore persists forward in time
   * under a fresh random key.
   */
  void addRange(int position, float x1, float y1, float x2, float y2){
    if(Math.hypot(x1 - x2, y1 - y2) < 15) return;

    RectF result = makeRect(x1, y1, x2, y2);
    FaceRange range = findRange(position);
    if(range == null || range.getStart() != position) {
      range = new FaceRange(position, scaleX, range != null ? range.getRects() : null);
      ranges.add(range);
      Collections.sort(ranges, rangeOrder);
    }
      int handleId = FaceRange.randomKey();
      HandlePath face = makeFace(result, handleId);
    range.addRect(handleId, result);
      for (int i = ranges.size() - 1; i > -1 && ranges.get(i).getStart() > range.getStart(); i--){
        ranges.get(i).addRect(handleId, new RectF(result));
      }
      faces.add(face);

    invalidate();
  }
  /**
   * Finds or creates the range starting at frame, maps the selected shape's rect through the
   * matrix, and copies the result into every later range so the move carries forward.
   */
  void transformRange(int frame, Matrix matrix){
    int handleId = selectedFace.getHandleId();
    FaceRange range = findRange(frame);

    if(range == null || range.getStart() != frame){
      range = new FaceRange(frame, scaleX,
              range != null
                      ? range.getRects() : null);
      ranges.add(range);
      Collections.sort(ranges, rangeOrder);
    }
    if(handleId > -1) {
      RectF oldRect = range.getRect(handleId);
      if(oldRect != null){
        HandlePath.mapRect(matrix, oldRect);
        if (oldRect != null) {
          for (int i = ranges.size() - 1; i > -1 && ranges.get(i).getStart() > range.getStart(); i--) {
            ranges.get(i).setRect(handleId, new RectF(oldRect));
          }
        }
      }
    }
    Log.e(VideoViewEx.class.getSimpleName(), String.format("ranges  %d", ranges.size()));
  }

  /**
   * Orders the corners by x only, swapping both points together: (100,200) to (50,80) gives
   * RectF(50, 80, 100, 200).
   */
  RectF makeRect(float x1, float y1, float x2, float y2){
    return x1 < x2 ? new RectF(x1, y1, x2, y2) : new RectF(x2, y2, x1, y1);
  }
  List<FaceRange> ranges = new ArrayList<>();
  /**
   * Orders ranges by ascending start position; findRange, clearRangesFrom and extendRanges depend
   * on this order.
   */
  final Comparator<FaceRange> rangeOrder = new Comparator<FaceRange>() {
    public int compareRanges(FaceRange face1, FaceRange face2) {
      if(face1.getStart() == face2.getStart()) return 0;
      return face1.getStart() - face2.getStart();
    }

    @Override
    public int compare(FaceRange face1, FaceRange face2) {
      return compareRanges(face1, face2);
    }
  };
  volatile List<HandlePath> faces = new ArrayList<>();

  int lastFrameIndex = -1;
  /**
   * Returns early for positions not newer than pendingFrame. Otherwise, for non-FILL styles and a
   * new position, it rebuilds the shader, then rebuilds the shape list when the covering range
   * differs from the one shown. If that range contains the previously selected shape's id, the
   * shape stays selected with its anchor.
   */
  void updateFrame(int position){
    if(isPlaying()) clearSelection();
    if(!isNewerThanPending(position)) {
      if(faces.size() == 0 && selectedFace != null) selectedFace = null;
      return;
    }
    if(retriever != null && position != lastFrameIndex && faceMode != CensorShapes.CensorStyle.FILL) {
      lastFrameIndex = position;
      Bitmap b = getLastFrame();
      if (b != null) {
        // Larger videos are reduced more: 1920x1080 gives block 8, so the frame is scaled down by
        // 8 and mirrored vertically by the negative y scale.
        int block = Math.max(videoHeight2, videoWidth2) > 1000 ? 8 : 4;
        Matrix faceMatrix = new Matrix();
        faceMatrix.postScale(1 / (float) block, -1 / (float) block);
        Log.e("ChangesLog", String.format("scale %f", scaleX));
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), faceMatrix, false);
        if (frameBitmap != null && !frameBitmap.isRecycled()) frameBitmap.recycle();
        // With scaleX 0.5625, the pixel size is (int)(4 × 0.5625) = 2 and the blur radius is
        // (int)(8 × 0.5625) = 4.
        frameBitmap = faceMode == CensorShapes.CensorStyle.PIXELATE
                ? FaceRange.pixelateBitmap(b, (int) (4 * scaleX))
                : FaceRange.blurBitmap(b, 1, (int) (8 * scaleX));
        b.recycle();
        BitmapShader shader = new BitmapShader(frameBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Matrix unfaceMatrix = new Matrix();
        // Scales the reduced bitmap back up by block so the shader covers the view at full size.
        unfaceMatrix.postScale(block, block);
        shader.setLocalMatrix(unfaceMatrix);
        fillPaint.setShader(shader);
      }
    }

    FaceRange range = findRange(position);
    if(range != null){
      if(selectedFrame != range.getStart()) {
        selectedFrame = range.getStart();
        faces.clear();
        int handleId = selectedFace == null ? -1 : selectedFace.getHandleId();
        PointF anchor = selectedFace != null ? selectedFace.getAnchor() : null;
        selectedFace = null;
        for(HandlePath b : range.toHandlePaths(faceType)) {
          faces.add(b);
          // find selected
          if(b.getHandleId() == handleId) {
            selectedFace = b;
            selectedFace.setAnchor(anchor);
          }
        }
      }
    }
    else {
      faces.clear();
      selectedFace = null;
    }
  }



    public void setListener(Listener listener) {
    this.listener = listener;
  }

  public boolean isPlaying(){
    if(mediaPlayer2 != null) {
      try {
        return mediaPlayer2.isPlaying();
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Runs once: it needs a measured view and skips when a scale is already set. CENTER fit of
    // 1920x1080 into 1080x1920 gives scale 0.5625 and a vertical offset of (1920 − 607.5) / 2 =
    // 656.25.
    if(viewWidth * viewHeight == 0 || scaleX * scaleY != 0) return;
    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
    RectF videoRect = new RectF(0, 0, videoWidth2, videoHeight2);
    Matrix matrix = new Matrix();
    matrix.setRectToRect(videoRect, viewRect, Matrix.ScaleToFit.CENTER);

    float[] values = new float[9];
    matrix.getValues(values);
    offsetX = values[2];
    offsetY = values[5];
    scaleX = values[0];
    scaleY = values[4];
  }

  public void setVideoURI(Uri uri) throws IOException {
    // The previous descriptor is closed, and the retriever reading it released, before a new one
    // is opened. The player is reset before it takes the new video. A null uri stops and resets
    // the player instead.
    if(fileDescriptor != null) MediaFileUtils.closeQuietly(fileDescriptor);
    if(retriever != null) retriever.release();
    retriever = null;
    if(uri != null){
      fileDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
      mediaPlayer2.reset();
      if (fileDescriptor != null) mediaPlayer2.setDataSource(fileDescriptor.getFileDescriptor());
    }
    else {
      mediaPlayer2.stop();
      mediaPlayer2.reset();
    }
  }

  /**
   * Positions are in milliseconds and the retriever takes microseconds, hence × 1000. The frame
   * returned is the closest sync frame, not the exact one.
   */
  Pair<Integer, Bitmap> getCurrentFrame(){
    if(isPlaying()) resumeAfterFrame = true;
    if(retriever != null){
      int pos = getCurrentPosition();
      return new Pair<>(pos, retriever.getFrameAtTime(pos * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
    }
    return null;
  }

  public Pair<Integer, Bitmap> getFrameAt(int position){
    if(retriever != null){
        return new Pair<>(position, retriever.getFrameAtTime(position * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
    }
    return null;
  }

  /**
   * Plays while a long press is held, remembering where it began, or 0 when already at the end.
   */
  public void startScrub(){
    if(!isPlaying()) {
      scrubbing = true;
      pauseStart = getCurrentPosition() >= getDuration() ? 0 : getCurrentPosition();
      play();
    }
  }

  /**
   * The end position is capped at the duration. After more than 500 ms of scrubbing, pauseStart
   * moves up to pauseEnd.
   */
  void stopScrub(){
    scrubbing = false;
    pauseEnd = getCurrentPosition() >= getDuration() ? getDuration() : getCurrentPosition();
    pause();
    if(pauseEnd - pauseStart > 500)
      pauseStart = pauseEnd;
  }

  CensorShapes.CensorStyle faceMode = CensorShapes.CensorStyle.FILL;

  /**
   * FILL removes the shader so shapes fill solid black; the resets force updateFrame to redraw in
   * the new style.
   */
  public void setFaceMode(CensorShapes.CensorStyle mode){
    this.faceMode = mode;
    if(mode == CensorShapes.CensorStyle.FILL) fillPaint.setShader(null);
    lastFrameIndex = -1;
    selectedFrame = -1;
    updateFrame(pendingFrame + 1);
    postInvalidate();
  }

  public void play() {
    // Playing from the end restarts at 0 and resets pendingFrame so the early frames count as
    // newer again.
    if(getCurrentPosition() >= getDuration()) {
      seekTo(0);
      pendingFrame = 0;
      selectedFace = null;
    }
    startUpdates();
    mediaPlayer2.start();
  }

  public CensorShapes.CensorStyle getFaceMode() {
    return faceMode;
  }

  /**
   * Returns a new list holding the same FaceRange objects, so callers cannot reorder or resize the
   * view's own list.
   */
  public ArrayList<FaceRange> getRanges(){
    return new ArrayList<FaceRange>(ranges);
  }

  /**
   * Returns true so the view keeps receiving the rest of the gesture after ACTION_DOWN.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    onTouch(event);
    super.onTouchEvent(event);
    return true;
  }
}
