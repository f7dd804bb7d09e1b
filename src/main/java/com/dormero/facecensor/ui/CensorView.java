/*
 * Lets the user cover parts of a source bitmap with blur, mosaic, solid bar or vector-mask shapes,
 * and composites the result. Every stroke or face shape is kept as a CensorPath and drawn into a
 * transparent, image-sized layer above the source. Touch gestures either build a new freehand or
 * straight path or select and drag an existing face shape, and setFaceRects turns detected face
 * rectangles into face paths through rasterizePaths and createFacePath. Effect paints come from
 * PaintCache, one per FillMode, and RenderTask rebuilds them on a single worker thread while
 * holding the view's monitor before posting a redraw. setSource must run first, since most drawing
 * and touch paths return early without a source bitmap or image size.
 */
package com.dormero.facecensor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dormero.facecensor.R;
import com.dormero.facecensor.imaging.BitmapUtil;
import com.dormero.facecensor.imaging.SvgPathParser;
import com.dormero.facecensor.imaging.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CensorView extends ZoomView {

    /**
     * Every layer is 32-bit ARGB, so the transparent parts of the mosaic layer let the source show
     * through when it is drawn on top.
     */
    private final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * A blur of radius 3 softens the edges of blur-mode strokes, and every BLUR paint shares this
     * one filter.
     */
    static final MaskFilter blurFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
    /**
     * Static because the FillMode constant bodies are static contexts and can read only static
     * members of the view; BAR and MASK paints take their colour from here.
     */
    private static int effectColor = Color.BLACK;
    /**
     * Read by FillMode.BLUR.getSize, and set by applyEffect and setFaceRects.
     */
    private static int blurSize;

    /**
     * Read by FillMode.MOSAIC.getSize; static for the same reason as effectColor.
     */
    private static int mosaicSize;
    /**
     * Static so the BAR and MASK paints can read it; CensorPath declares its own field of the same
     * name, which shadows this one inside that class.
     */
    private static float strokeWidth;
    /**
     * isBeyondTouchSlop compares against touchSlop - 1, so a move counts once the summed x and y
     * distance exceeds 9 content units.
     */
    private final int touchSlop = 10;
    /**
     * Face rectangles added by setFaceRects; they are appended on every call and cleared only in
     * release.
     */
    private List<RectF> pendingRects;
    private FillMode fillMode;
    /**
     * Set in onLayout to the image rectangle scaled to fit and centred in the view.
     */
    private Rect drawRect;
    private Paint strokePaint;
    private Bitmap sourceBitmap;
    /**
     * Transparent bitmap the size of sourceBitmap that holds every rendered path; drawOverlay
     * paints it above the source and getResult composites it.
     */
    private Bitmap mosaicLayer;
    /**
     * Last touch point in content coordinates; it anchors the slop test, the start of a BAR line
     * and the control point of the next quad segment.
     */
    private float lastX;
    private float lastY;
    /**
     * Original source size passed to setSourceSize; getResult uses it for its memory estimate.
     */
    private int sourceWidth;
    /**
     * About 8dp in pixels; it is the radius of the corner handle dots and the base tolerance for
     * hit tests.
     */
    private float handleRadius;
    /**
     * Index into maskVerticalScales and maskHorizontalScales, so it must stay between 0 and 7;
     * setMask sets it.
     */
    int pendingCode = 0;
    private int sourceHeight;
    /**
     * Size of sourceBitmap, which is also the size every mosaic layer is created at.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Fallback block size for setFaceRects when no face diagonal is available; setSourceSize
     * derives it from the fitted size.
     */
    private int effectScale;
    private int strokeColor;
    /**
     * Mode that was active before switching to ERASE; rasterizePaths compares the current mode
     * against it and then resets it.
     */
    FillMode lastFillMode = FillMode.ERASE;
    /**
     * Stroke being drawn by the current gesture; it is null between gestures.
     */
    private CensorPath currentPath;
    /**
     * Committed paths in drawing order, so later paths paint over earlier ones; undonePaths is the
     * redo stack.
     */
    private List<CensorPath> paths;
    private List<CensorPath> undonePaths;
    private boolean showBrushCursor = false;
    private String sourcePath;
    private String fileName;
    /**
     * While true, applyEffect renders a circular preview into magnifierLayer instead of rebuilding
     * the shared paint.
     */
    private boolean showMagnifier = false;
    private Bitmap magnifierBitmap = null;
    private Bitmap magnifierLayer = null;
    /**
     * Fitted width divided by source width, computed in setSourceSize.
     */
    private float scaleRatio = 1f;
    private Paint handlePaint;
    /**
     * A single worker thread with an unbounded queue runs RenderTasks one at a time, in the order
     * they are submitted.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 50000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private boolean modified;
    /**
     * Face path being moved; it is left out of mosaicLayer while selected and drawn by drawOverlay
     * as an outline with handles.
     */
    CensorPath selectedPath = null;
    final PaintCache paintCache = new PaintCache();


    public CensorView(Context context) {
        super(context);
        initPaints();
    }

    public CensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Round caps and joins give freehand strokes smooth ends. CensorPath.getPaint overwrites the
     * width of 1 before each draw.
     */
    static Paint createStrokePaint(MaskFilter maskFilter) {
        Paint paint = new Paint();
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (maskFilter != null) {
            paint.setMaskFilter(maskFilter);
        }
        return paint;
    }

    /**
     * Scales the default effect step with the fitted area, with a floor of 5. Example: 1080x810
     * gives 874,800 × 0.00005 = 43.74, which truncates to 43; areas below 100,000 pixels give 5.
     */
    private int computeStepSize(int imageWidth, int imageHeight) {
        int DEFAULT_STEP = 5;
        return (int) Math.max(DEFAULT_STEP, imageWidth * imageHeight * 0.00005f);
    }

    /**
     * Has no body, so the callers' catch blocks only print the stack trace.
     */
    private void onMemoryError() {
    }

    /**
     * Returns an app folder under the external storage root and creates it if needed; it returns
     * null when the folder cannot be created.
     */
    private File getExternalStorage() {
        final String APP = "FaceCensorAuto";
        File root = new File(Environment.getExternalStorageDirectory(), APP);
        if (!root.exists()) {
            if (!root.mkdirs()) {
                return null;
            }
        }
        return root;
    }

    /**
     * Both constructors call this, so every instance starts in BLUR mode with empty path lists and
     * the default mask template.
     */
    private void initPaints() {
        effectScale = 9;
        pendingRects = new ArrayList<RectF>();
        paths = new ArrayList<CensorPath>();
        undonePaths = new ArrayList<CensorPath>();
        strokeWidth = 22;
        strokeColor = Color.RED;

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.RED);
        handlePaint.setStrokeWidth(3);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.RED);
        // Alpha 77 of 255, about 30%, makes the in-progress stroke a translucent red tint.
        strokePaint.setAlpha(77);
        // SRC_ATOP paints only where the canvas already has pixels, so the preview never shows
        // outside the image.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        strokePaint.setStrokeWidth(strokeWidth);


        drawRect = new Rect();
        // Without this the framework skips the drawing pass for this view.
        setWillNotDraw(false);

        fillMode = FillMode.BLUR;
        // The default template is parsed synchronously here; setMask later replaces it on a
        // background task.
        maskPath = SvgPathParser.parsePathData(getContext().getString(R.string.mask_1));

        handleRadius = BitmapUtil.dpToPx(getContext(), 8);
    }

    /**
     * Draws currentPath into mosaicLayer with its mode's paint and creates the layer if it is
     * missing. Nothing is drawn when the image size is zero or no path is in progress. getPaint
     * may build a blur or pixelate shader from the whole source at this point, which is why
     * OutOfMemoryError is caught. Callers add the path to paths first, so later rebuilds include
     * it.
     */
    private void drawCurrentPath() {
        try {
            if (imageWidth > 0 && imageHeight > 0) {
                long start = System.currentTimeMillis();

                if (currentPath == null) return;

                if (mosaicLayer == null || mosaicLayer.isRecycled()) {
                    mosaicLayer = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
                }
                Canvas canvas = new Canvas(mosaicLayer);

                canvas.drawPath(currentPath, currentPath.getPaint());
                System.gc();
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            onMemoryError();
        } catch (Exception error) {
            error.printStackTrace();
            onMemoryError();
        }
        paintCache.reset();
    }

    /** Recreates the mosaic layer from all saved paths, skipping the selected one. */
    private void rebuildMosaicLayer() {
        // The old layer is always discarded, so a rebuild starts from an empty transparent bitmap.
        if (mosaicLayer != null) {
            if (!mosaicLayer.isRecycled()) mosaicLayer.recycle();
            mosaicLayer = null;
        }
        // The image size is read lazily from the source; with no usable source the method returns
        // and mosaicLayer stays null.
        if (imageWidth * imageHeight == 0) {
            if (sourceBitmap == null || sourceBitmap.isRecycled()) return;
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
        }
        if (mosaicLayer == null || mosaicLayer.isRecycled()) {
            mosaicLayer = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
        }
        Canvas canvas = new Canvas(mosaicLayer);
        for (int i = 0; i < paths.size(); i++) {
            // The selected path is left out so it appears only as the outline and handles drawn by
            // drawOverlay.
            if (!paths.get(i).equals(selectedPath)) {
                canvas.drawPath(paths.get(i), paths.get(i).getPaint());
            }
        }
        paintCache.reset();
        invalidate();
    }

    /**
     * Rebuilds the layer after undo, redo or a finished RenderTask. Face paths are drawn only
     * while pendingRects is non-empty. imageWidth and imageHeight must be positive, because
     * Bitmap.createBitmap throws IllegalArgumentException for a zero size.
     */
    private void redrawLayers() {
        if (mosaicLayer != null && !mosaicLayer.isRecycled()) {
            mosaicLayer.recycle();
        }
        mosaicLayer = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
        Canvas canvas = new Canvas(mosaicLayer);
        for (int i = 0; i < paths.size(); i++) {
            if (!paths.get(i).isFace() || pendingRects.size() > 0) {
                canvas.drawPath(paths.get(i), paths.get(i).getPaint());
            }
        }
        invalidate();
        paintCache.reset();
    }

    /**
     * Returns the y value at the given x on the line through (x0,y0) and (x1,y1). Example: the
     * line (0,0)-(10,20) at x = 5 gives (5·20 − 0)/10 = 10. When x1 equals x0 the float division
     * yields Infinity or NaN.
     */
    float intersectX(float x, float x0, float y0, float x1, float y1) {
        return (x * (y1 - y0) - (x0 * y1 - x1 * y0)) / (x1 - x0);
    }

    /**
     * Example: a 30x40 rectangle gives 50.
     */
    float diagonalLength(RectF rect) {
        return (float) Math.sqrt(
                (rect.right - rect.left) * (rect.right - rect.left) + (rect.bottom - rect.top) * (rect.bottom - rect.top)
        );
    }

    /**
     * Returns atan2(y, x) in degrees. Example: (1, 1) gives 45 and (1, 0) gives 0.
     */
    static float angleOf(float x, float y) {
        return (float) ((float) Math.atan2(y, x) * 180f / Math.PI);
    }

    /**
     * Template path parsed from SVG path data; createBarPath copies it and never changes it.
     */
    private Path maskPath;
    /**
     * Per-mask multiples of the face diagonal, indexed by pendingCode. The vertical entries lift
     * the bar above the face diagonal, and the horizontal entries extend it past each side.
     */
    final float[] maskVerticalScales = new float[]{0.67f, 0.9f, 1.17f, 0.65f, 1.1f, 0.4f, .45f, 1.6f};
    final float[] maskHorizontalScales = new float[]{.87f, .8f, 0.9f, .77f, 1.17f, 0.8f, 0.8f, 0.8f};

    /**
     * Fits the mask template onto the segment from (rectx1, recty1) to (rectx2, recty2). The
     * template's bounds are moved to the origin, and it is scaled uniformly so its width equals
     * the segment length. Its top-left corner is then placed on the start point and the shape is
     * rotated about that point to the segment's direction. Rotating after the translation keeps
     * the start point fixed. Example: a template 200 wide and a segment 500 long give a scale of
     * 2.5.
     */
    Path createBarPath(float rectx1, float recty1, float rectx2, float recty2) {
        float vecY = recty2 - recty1;
        float vecX = rectx2 - rectx1;
        float angle = (float) Math.atan2(vecY, vecX);
        float dist = (float) Math.hypot(vecY, vecX);

        Path path = new Path(maskPath);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        path.offset(-bounds.left, -bounds.top);
        float scale = dist / bounds.width();
        Matrix m = new Matrix();
        m.setScale(scale, scale);

        m.postTranslate(rectx1, recty1);
        m.postRotate((float) (angle * 180f / Math.PI), rectx1, recty1);
        path.transform(m);
        Log.e("CensorView", bounds.toString());
        return path;
    }

    /**
     * Builds the shape that covers one face rectangle. Its tilt is the angle of the rectangle's
     * diagonal from top-left to bottom-right: a 100x100 rectangle gives 45° and a diagonal of
     * about 141.4.
     */
    Path createFacePath(RectF rect, FillMode mode) {
        float angle = angleOf(rect.right - rect.left, rect.bottom - rect.top);
        float diagonal = (float) Math.sqrt(
                (rect.right - rect.left) * (rect.right - rect.left) + (rect.bottom - rect.top) * (rect.bottom - rect.top)
        );
        Path circle = new Path();
        // MASK places both ends on the diagonal line, extends them sideways and lifts them.
        // Example with pendingCode 0 and rect (0,0,100,100): x1 = −123.0 and x2 = 223.0, and after
        // subtracting 0.67 × 141.4 the ends are (−123, −217.7) and (223, 128.3). It returns early
        // because createBarPath has already rotated the shape, so the rotation below is not
        // applied.
        if (mode == FillMode.MASK) {
            float x1 = rect.left - diagonal * maskHorizontalScales[pendingCode];
            float x2 = rect.right + diagonal * maskHorizontalScales[pendingCode];
            float yy1 = intersectX(x1, rect.left, rect.top, rect.right, rect.bottom);
            float yy2 = intersectX(x2, rect.left, rect.top, rect.right, rect.bottom);
            return createBarPath(x1, yy1 - maskVerticalScales[pendingCode] * diagonal, x2, yy2 - diagonal * maskVerticalScales[pendingCode]);


        } else {
            // BAR is a band 0.33 diagonals above and below the centre; other modes use an oval
            // reaching 1.25 diagonals up and 1.95 down. Both extend 0.85 diagonals past each side.
            // Example: for a 100x100 rectangle the bar is about 340.4 wide and 93.3 high before it
            // is rotated.
            float centerY = (rect.bottom + rect.top) / 2f;
            RectF segment = new RectF(
                    rect.left - diagonal * 0.85f,
                    centerY - (mode == FillMode.BAR ? 0.33f : 1.25f) * diagonal,
                    rect.right + diagonal * 0.85f,
                    centerY + (mode == FillMode.BAR ? 0.33f : 1.95f) * diagonal
            );
            if (mode == FillMode.BAR) {
                circle.addRect(segment, Path.Direction.CW);
            } else {
                circle.addOval(segment, Path.Direction.CW);
            }
        }

        // The rotation uses the rectangle's centre as pivot, so the shape stays centred on the
        // face.
        Matrix m = new Matrix();
        m.postRotate(angle, rect.centerX(), rect.centerY());
        circle.transform(m);
        return circle;
    }

    /**
     * Records the original size, fits it to the view and derives scaleRatio and effectScale from
     * the fit. A zero height throws ArithmeticException before any field changes. Example:
     * 4000x3000 in a 1080x1920 view fits to 1080x810, which gives a scaleRatio of 0.27 and an
     * effectScale of 43.
     */
    public BitmapUtil.Size setSourceSize(BitmapUtil.Size size) {
        if (size.height * size.height == 0) {
            throw new ArithmeticException();
        } else {
            sourceWidth = size.width;
            sourceHeight = size.height;
            BitmapUtil.Size fitSize = computeFitSize(size.width, size.height);
            scaleRatio = (fitSize.width * 1f) / size.width;
            effectScale = computeStepSize(fitSize.width, fitSize.height);
            return fitSize;
        }
    }

    /**
     * Passes the current image size to setContentSize and redraws.
     */
    public void refresh() {
        setContentSize(imageWidth, imageHeight);
        invalidate();
    }

    /**
     * Erasing hides the cursor and switches to STROKE, passing the paint's current width to
     * setStrokeWidth (the static field). Otherwise the paint switches to FILL at the given size,
     * which drawOverlay uses for the centred cursor circle.
     */
    public void setBrush(float size, boolean erasing) {
        if (erasing) {
            showBrushCursor = false;
            strokePaint.setStyle(Paint.Style.STROKE);
            this.setStrokeWidth(this.strokePaint.getStrokeWidth());
        } else {
            showBrushCursor = true;
            if (strokePaint.getStyle() != Paint.Style.FILL)
                strokePaint.setStyle(Paint.Style.FILL);
            this.strokePaint.setStrokeWidth(size);
        }
        invalidate();
    }

    /**
     * Called by RenderTask under this same monitor. It also runs while getResult and the magnifier
     * cleanup are excluded. A step of 0 keeps the current size. Without the magnifier it rebuilds
     * the shared paint for BLUR or MOSAIC and ignores other modes.
     */
    synchronized void applyEffect(int step) {
        if (!showMagnifier) {
            if (fillMode == FillMode.BLUR) {
                if (step != 0) blurSize = step;
                paintCache.rebuild(FillMode.BLUR);
            } else if (fillMode == FillMode.MOSAIC) {
                if (step != 0) mosaicSize = step;
                paintCache.rebuild(FillMode.MOSAIC);
            } else return;
        } else {
            // The preview patch comes from the middle of the source. Example: a shorter side of
            // 1000 gives r = √100,000 ≈ 316, so r/2 is 158, which the min caps at 70.
            if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
                int minSize = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                int r = (int) Math.sqrt(minSize * minSize * 0.1f);
                magnifierBitmap = BitmapUtil.createCenteredBitmap(sourceBitmap,
                        sourceBitmap.getWidth() / 2,
                        sourceBitmap.getHeight() / 2,
                        Math.min(r / 2, 70));
            }
            if (magnifierBitmap == null) return;

            if (magnifierLayer == null || magnifierBitmap.isRecycled()) {
                magnifierLayer = Bitmap.createBitmap(magnifierBitmap.getWidth(), magnifierBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Bitmap brushBitmap;
            // In preview mode every mode other than BLUR takes the pixelate branch;
            // applyEffectAsync only queues work for BLUR and MOSAIC.
            if (fillMode == FillMode.BLUR) {
                if (step != 0) blurSize = step;
                brushBitmap = BitmapUtil.blur(magnifierBitmap, blurSize);
            } else {
                if (step != 0) mosaicSize = step;
                brushBitmap = BitmapUtil.pixelate(magnifierBitmap, mosaicSize);
            }
            Bitmap circularBitmap = Bitmap.createBitmap(magnifierLayer.getWidth(), magnifierLayer.getHeight(), Bitmap.Config.ARGB_8888);
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas c = new Canvas(circularBitmap);
            // An opaque disc is drawn first, and SRC_IN then keeps the processed patch only where
            // that disc is, which gives a round preview.
            c.drawARGB(0, 0, 0, 0);
            bitmapPaint.setColor(0xff424242);
            c.drawCircle(magnifierLayer.getWidth() / 2f, magnifierLayer.getWidth() / 2f,
                    magnifierLayer.getWidth() / 2f, bitmapPaint);
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (brushBitmap != null && !brushBitmap.isRecycled()) {
                c.drawBitmap(brushBitmap, 0, 0, bitmapPaint);
                // The processed patch is a temporary copy, so it is freed as soon as it has been
                // drawn.
                brushBitmap.recycle();
            }
            c = new Canvas(magnifierLayer);
            c.drawARGB(0, 0, 0, 0);
            c.drawBitmap(circularBitmap, 0, 0, null);
            circularBitmap.recycle();
        }
    }

    /**
     * The index is stored before parsing so that createFacePath uses the scales that match the new
     * mask. The SVG data is parsed in a background task; the callback swaps in the template and
     * asks rasterizePaths to rebuild the face shapes.
     */
    public void setMask(int maskResId, int maskIndex) {
        this.pendingCode = maskIndex;
        final String pathData = getContext().getString(maskResId);
        TaskRunner.callAsync(new Callable<Path>() {
            @Override
            public Path call() {
                return SvgPathParser.parsePathData(pathData);
            }
        }, new TaskRunner.ResultCallback<Path>() {
            @Override
            public void accept(Path path) {
                maskPath = path;
                rasterizePaths(true);
                invalidate();
            }
        });
    }

    /**
     * Only BLUR and MOSAIC do anything here. With finish false the magnifier preview is turned on.
     * With finish true it is turned off and its bitmaps are freed, so the queued task rebuilds the
     * real paint and then redraws the layers. In both cases a RenderTask is queued.
     */
    public void applyEffectAsync(int step, boolean finish) {
        if (fillMode == FillMode.BLUR || fillMode == FillMode.MOSAIC) {
            if (finish) {
                showMagnifier = false;
                // A render task draws into these bitmaps while it holds this monitor.
                synchronized (this) {
                    if (magnifierBitmap != null) {
                        if (!magnifierBitmap.isRecycled())
                            magnifierBitmap.recycle();
                        magnifierBitmap = null;
                    }
                    if (magnifierLayer != null) {
                        if (!magnifierLayer.isRecycled())
                            magnifierLayer.recycle();
                        magnifierLayer = null;
                    }
                }
                requestLayout();
                invalidate();
            } else
                showMagnifier = true;


            executor.execute(new RenderTask(step));
        }
    }

    /**
     * The previous source is recycled, and the paints built from it are dropped. The stroke width
     * is 4% of the width. Example: 1000 gives 40.
     */
    public void setSource(Bitmap srcBitmap, String sourcePath, String fileName) {
        this.fileName = fileName;
        this.sourcePath = sourcePath;
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        sourceBitmap = srcBitmap;
        // Cached paints hold shaders made from the previous source, so they are cleared before any
        // new paint is built.
        paintCache.paints.clear();
        // A null srcBitmap throws NullPointerException here, after the previous source has already
        // been recycled.
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();
        strokeWidth = imageWidth * 4f / 100f;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Draws in content coordinates. Later draws cover earlier ones: source, effect layer,
     * in-progress stroke, magnifier, brush cursor, then selection outline and handles.
     */
    @Override
    public void drawOverlay(Canvas canvas, Matrix matrix) {
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        }

        if (mosaicLayer != null) {
            canvas.drawBitmap(mosaicLayer, 0, 0, null);
        }

        // The in-progress stroke is drawn with the translucent tint paint, not its effect paint;
        // the effect appears once the stroke is committed into the layer.
        if (currentPath != null && !currentPath.isEmpty()) {
            canvas.drawPath(currentPath, strokePaint);
        }

        if (showMagnifier && (magnifierLayer != null) && !magnifierLayer.isRecycled()) {
            // A black wash at alpha 70, about 27%, dims the image so the magnifier stands out.
            canvas.drawARGB(70, 0, 0, 0);
            // the magnifier is centred on the middle of the view
            PointF cur = screenToContent(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(magnifierLayer, cur.x - magnifierLayer.getWidth() / 2f, cur.y - magnifierLayer.getHeight() / 2f, null);
        }

        if (showBrushCursor) {
            float radius = strokePaint.getStrokeWidth() / 2f;
            PointF cur = screenToContent(getWidth() / 2f, getHeight() / 2f);
            canvas.drawCircle(cur.x, cur.y, radius, strokePaint);
        }
        // Handles are drawn only while a layer exists, at the corners that CensorPath.transform
        // keeps in step with the shape.
        if (mosaicLayer != null && selectedPath != null) {
            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(selectedPath, handlePaint);
            handlePaint.setStyle(Paint.Style.FILL);
            for (PointF corner : selectedPath.getCorners()) {
                canvas.drawCircle(corner.x, corner.y, handleRadius, handlePaint);
            }
        }
    }

    /**
     * Touch points are converted to content coordinates first. DOWN records the anchor and tries
     * to select a face path. MOVE either drags the selection or extends a new stroke. When the
     * gesture ends, any stroke in progress is committed into paths and the layer.
     */
    @Override
    public void onSingleTouch(MotionEvent event) {
        if (sourceBitmap == null || sourceBitmap.isRecycled() ||
                imageWidth == 0 || imageHeight == 0) return;
        PointF cur = screenToContent(event.getX(0), event.getY(0));
        float x = cur.x;
        float y = cur.y;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // selectPathAt always rebuilds the layer, even when the selection does not change.
                selectPathAt(x, y);
                return;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                if (isIdle() && selectedPath != null) {
                    selectedPath.dragTo(cur);
                    invalidate();
                }
                // Strokes start only with no selection and outside MASK mode, and only once the
                // finger has passed the slop distance.
                if (isIdle() && selectedPath == null && fillMode != FillMode.MASK) {
                    if (isBeyondTouchSlop(x, y)) {
                        if (isDragging()) {
                            if (currentPath == null) {
                                currentPath = new CensorPath(fillMode, strokeWidth);
                                currentPath.moveTo(x, y);
                            }
                            if (currentPath != null) {
                                modified = true;
                                // BAR redraws a single straight segment from the anchor on every
                                // move, and lastX/lastY are left unchanged so the anchor stays at
                                // the down point.
                                if (fillMode == FillMode.BAR) {
                                    currentPath.reset();
                                    currentPath.moveTo(lastX, lastY); // start point of the line
                                    currentPath.lineTo(x, y);
                                } else {
                                    // The previous point is the control point and the midpoint is
                                    // the end point, which smooths the curve. Example: last (0,0)
                                    // and new (10,0) give the end point (5,0).
                                    currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                                    lastX = x;
                                    lastY = y;
                                }
                                invalidate();
                            }
                        }
                    }
                    // This return skips the commit below; a stroke is committed only on UP or when
                    // a MOVE falls outside this branch.
                    return;
                }

                break;

            default:
                return;
        }
        if (currentPath != null) {
            paths.add(currentPath);
            drawCurrentPath();
            invalidate();
        }
        currentPath = null;
    }

    /**
     * This rebuilds the layer without the face paths and, when called from face detection, adds
     * fresh ones built from pendingRects in the current mode. It does nothing in ERASE. The first
     * call after leaving ERASE clears lastFillMode, and draws nothing when the mode is the one it
     * had before.
     */
    public void rasterizePaths(boolean fromFaceDetection) {
        FillMode existingMode = null;
        selectedPath = null;
        if (fillMode == FillMode.ERASE) return;
        FillMode leftMode = lastFillMode;
        lastFillMode = FillMode.ERASE;
        // Returning again to the mode that was left redraws nothing. Because lastFillMode was just
        // reset, a later call does rebuild.
        if (leftMode == fillMode) return;

        boolean applyFace = false;
        if (fromFaceDetection && fillMode != FillMode.ERASE) applyFace = true;
        if (mosaicLayer != null) {
            if (!mosaicLayer.isRecycled()) mosaicLayer.recycle();
            mosaicLayer = null;
        }
        if (imageWidth * imageHeight == 0) {
            if (sourceBitmap == null || sourceBitmap.isRecycled()) return;
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
        }
        if (mosaicLayer == null || mosaicLayer.isRecycled()) {
            mosaicLayer = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
        }
        Canvas canvas = new Canvas(mosaicLayer);
        //draw existing path
        int i = 0;
        // Face paths are removed rather than skipped, and i is not advanced after a removal
        // because the later entries shift down by one.
        while (i < paths.size()) {
            if (paths.get(i).isFace()) {
                existingMode = paths.get(i).getMode();
                paths.remove(i);
                continue;
            }
            canvas.drawPath(paths.get(i), paths.get(i).getPaint());
            i++;
        }
        //draw pending
        if (applyFace && pendingRects.size() > 0) {
            // ERASE has already returned above, so this always resolves to the current fillMode.
            FillMode modeToRender = (existingMode == null || fillMode != FillMode.ERASE) ? fillMode : existingMode;
            for (RectF rect : pendingRects) {
                // Face paths use the filled default, and their handles come from setShape.
                CensorPath faceMosaicPath = new CensorPath(modeToRender, true);
                faceMosaicPath.setShape(createFacePath(rect, modeToRender));
                paths.add(faceMosaicPath);
                canvas.drawPath(faceMosaicPath, faceMosaicPath.getPaint());
            }
        }
        paintCache.reset();
        invalidate();
    }


    /**
     * Derives effect sizes from the largest face and then rebuilds the face shapes. Example: a
     * longest diagonal of 200 gives a mosaic of 50 and a blur of 100, while a diagonal of 80 gives
     * 20 and 50. With no usable rectangle the block size falls back to effectScale. A null array
     * only triggers a relayout and redraw.
     */
    public void setFaceRects(RectF[] pendingRects) {
        if (pendingRects != null) {
            float longestDiagonal = 0f;
            for (int i = 0; i < pendingRects.length; i++) {
                if (pendingRects[i] != null) {
                    float diag = diagonalLength(pendingRects[i]);
                    if (diag > longestDiagonal) {
                        longestDiagonal = diag;
                    }
                }
            }
            int blockSize = effectScale;
            if (longestDiagonal != 0) {
                blockSize = (int) Math.max(longestDiagonal / 4f, 4f);
            }
            mosaicSize = blockSize;
            blurSize = (int) (blockSize * (blockSize > 25 ? 2f : 2.5f));
            // paintFor builds a paint only when none is cached, so an existing blur or mosaic
            // paint keeps the shader of its old size.
            paintCache.paintFor(FillMode.BLUR).setStrokeWidth(strokeWidth);
            paintCache.paintFor(FillMode.MOSAIC).setStrokeWidth(strokeWidth);
            // The new rectangles are added to those from earlier calls instead of replacing them.
            Collections.addAll(CensorView.this.pendingRects, pendingRects);
            rasterizePaths(true);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Uses the summed x and y distance. Example: moves of 6 and 4 give 10 and pass, while 5 and 4
     * give 9 and do not.
     */
    boolean isBeyondTouchSlop(float x, float y) {
        return (Math.abs(lastX - x) + Math.abs(lastY - y)) > touchSlop - 1;
    }

    /**
     * The view size falls back from the laid-out size to the measured size, then to the display
     * size, and finally to 640x960. A landscape image fits the width and any other image fits the
     * height, using integer division. The other dimension is not limited by the view: 3000x4000 in
     * a 1080x1920 view gives 1440x1920.
     */
    public BitmapUtil.Size computeFitSize(int imageW, int imageH) {
        int viewWidth = getWidth(); // Width in pixel
        int viewHeight = getHeight(); // Height in pixel
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = this.getMeasuredWidth();
            viewHeight = this.getMeasuredHeight();
        }
        if (viewWidth == 0 || viewHeight == 0) {
            viewHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        if (viewWidth == 0 || viewHeight == 0) {
            viewHeight = 960;
            viewWidth = 640;
        }
        int fitHeight = 0, fitWidth = 0;
        if (imageW > imageH) {
            fitWidth = viewWidth;
            fitHeight = imageH * fitWidth / imageW;
        } else {
            fitHeight = viewHeight;
            fitWidth = imageW * fitHeight / imageH;
        }
        return new BitmapUtil.Size(fitWidth, fitHeight);
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; after this, applyEffectAsync's
     * execute throws RejectedExecutionException.
     */
    public void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * Only face paths can be selected. The search starts at the current selection and wraps round,
     * testing each path once. The first candidate gets a tolerance of 1.5 handle radii and the
     * others 1.2, so the current selection wins overlaps. A miss clears the selection, and an
     * empty list never enters the loop.
     */
    void selectPathAt(float x, float y) {
        PointF pressedPoint = new PointF(x, y);
        CensorPath newSelection = null;
        int start = selectedPath != null
                ? paths.indexOf(selectedPath)
                : 0;
        if (start < 0 || start >= paths.size()) start = 0;
        int i = start;
        int shift = 0;
        while (shift < paths.size()) {
            if (paths.get(i).isFace() &&
                    paths.get(i).hitTest(pressedPoint, handleRadius * (shift == 0 ? 1.5f : 1.2f))) {
                newSelection = paths.get(i);
                break;
            }
            i++;
            if (i >= paths.size()) i = 0;
            shift++;
        }

        selectedPath = newSelection;
        rebuildMosaicLayer();
        invalidate();
    }


    /**
     * Free heap is the maximum heap minus the bytes in use, and it must exceed the request by 10%.
     * Example: a request of 8,000,000 bytes needs more than 8,800,000.
     */
    boolean hasEnoughMemory(int required) {
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double availableBytes = Runtime.getRuntime().maxMemory() - usedMemory;

        return availableBytes > required * 1.1;
    }

    /**
     * Only the committed paths and the layer are dropped; undonePaths and pendingRects are kept.
     */
    public void clearAll() {
        paths.clear();
        if (mosaicLayer != null) {
            if (!mosaicLayer.isRecycled()) mosaicLayer.recycle();
            mosaicLayer = null;
        }
        modified = false;
        invalidate();
    }

    /**
     * Frees both bitmaps and empties all three lists, and always returns true.
     */
    public boolean release() {
        modified = false;
        if (sourceBitmap != null) {
            if (!sourceBitmap.isRecycled()) sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (mosaicLayer != null) {
            if (!mosaicLayer.isRecycled()) mosaicLayer.recycle();
            mosaicLayer = null;
        }

        if (pendingRects != null) pendingRects.clear();
        if (paths != null) paths.clear();
        if (undonePaths != null) undonePaths.clear();
        return true;
    }

    public boolean isMaskLayerReady() {
        if (mosaicLayer != null && !mosaicLayer.isRecycled()) {
            return true;
        } else {
            Log.e("MosaicView", "bmMosaicLayer is null or recycled");
            return false;
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * none moves the whole shape; scale rotates and scales it from a corner handle.
     */
    private enum TransformMode {none, scale}

    /**
     * A zoom gesture throws away the stroke in progress so it is never committed.
     */
    @Override
    public void onZoomChanged() {
        if (currentPath != null) {
            currentPath.reset();
            currentPath = null;
        }
    }

    public interface Listener {

    }


    /**
     * If the pictures folder cannot be created, this falls back to getExternalStorage, which may
     * return null.
     */
    public File getAlbumStorageDir() {
        final String APP = "FaceCensorAuto";
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP);
        if (!root.exists()) {
            if (!root.mkdirs()) {
                return getExternalStorage();
            }
        }
        return root;
    }

    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    /**
     * Returns zero for the modes that have no adjustable strength.
     */
    public int getEffectMax() {
        int maxValue = 0;
        switch (this.fillMode) {
            case MASK:
                break;
            case BLUR:
                maxValue = 65;
                break;
            case MOSAIC:
                maxValue = 40;
                break;
            default:
                break;
        }
        return maxValue;
    }

    public int getEffectScale() {
        return effectScale;
    }

    /**
     * MASK, BAR and ERASE all fall through to 0.
     */
    public int getEffectSize() {
        switch (this.fillMode) {
            case MASK:
                break;
            case BLUR:
                return blurSize;
            case MOSAIC:
                return mosaicSize;
        }
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    /**
     * Synchronized so it cannot run while a RenderTask is changing paints. The selection is
     * cleared first so the selected face is drawn into the layer. With enough heap it re-decodes
     * the full-size file and stretches the layer over it; otherwise it composites at display size.
     * Example: a 4000x3000 source asks for 96,000,000 bytes.
     */
    public synchronized Bitmap getResult() {
        if (!isMaskLayerReady()) {
            return null;
        }
        Canvas canvas;
        Bitmap resultBitmap;
        if (selectedPath != null) {
            selectedPath = null;
            rebuildMosaicLayer();
        }
        if (hasEnoughMemory((int) (sourceWidth * sourceHeight * 8f))) {
            resultBitmap = BitmapUtil.decodeFileOriented(sourcePath, true);
            canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(mosaicLayer, new Rect(0, 0, mosaicLayer.getWidth(), mosaicLayer.getHeight()),
                    new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()), null);
        } else {
            resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
            canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
            canvas.drawBitmap(mosaicLayer, 0, 0, null);
        }
        canvas.save();
        modified = false;
        return resultBitmap;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Rebuilding puts the deselected path back into the layer.
     */
    public void deselectPath() {
        if (selectedPath != null) {
            selectedPath = null;
            rebuildMosaicLayer();
        }
    }

    /**
     * A stroke width of −1 makes a filled path, and the rectangle covers the whole image; it is
     * committed the same way as a finished stroke.
     */
    public void applyFullImageEffect() {
        if (fillMode == FillMode.BLUR || fillMode == FillMode.MOSAIC) {
            currentPath = new CensorPath(fillMode, -1);
            currentPath.addRect(new RectF(0, 0, imageWidth, imageHeight), Path.Direction.CW);
            paths.add(currentPath);
            drawCurrentPath();
            invalidate();
            currentPath = null;
        }
    }

    /**
     * While a path is selected, undo only deselects it. Otherwise the last path moves onto the
     * redo stack. New strokes never clear undonePaths, so redo can reapply a path after later
     * strokes.
     */
    public void undo() {
        if (selectedPath != null) {
            selectedPath = null;
            rebuildMosaicLayer();
        } else {
            if (paths.size() > 0) {
                CensorPath lastPath = paths.get(paths.size() - 1);
                paths.remove(paths.size() - 1);
                undonePaths.add(lastPath);
                redrawLayers();
            }
        }
    }

    /**
     * Pops the most recent undone path back onto the end of paths and redraws.
     */
    public void redo() {
        if (undonePaths.size() > 0) {
            CensorPath lastPath = undonePaths.get(undonePaths.size() - 1);
            undonePaths.remove(undonePaths.size() - 1);
            paths.add(lastPath);
            redrawLayers();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Scales the image to fit the view while keeping its aspect ratio, then centres it. Example: a
     * 1080x1920 view and an 800x600 image give scales of 1.35 and 3.2, so 1.35 is used, the
     * rectangle is 1080x810, and top = (1920 − 810)/2 = 555.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (imageWidth <= 0 || imageHeight <= 0)
            return;
        int w = r - l;
        int h = b - t;
        float scaleX = (float) w / (float) imageWidth;
        float scaleY = (float) h / (float) imageHeight;

        float scale = scaleX >= scaleY ? scaleY : scaleX;

        int rectW = (int) (imageWidth * scale);
        int rectH = (int) (imageHeight * scale);

        int left = (w - rectW) / 2;
        int top = (h - rectH) / 2;
        int right = left + rectW;
        int bottom = top + rectH;
        drawRect.set(left, top, right, bottom);
    }


    /**
     * The field is static, so the colour applies to every instance, but only to BAR and MASK
     * paints built after the change.
     */
    public void setEffectColor(int color) {
        CensorView.effectColor = color;
    }

    public void setEffectScale(int scale) {
        this.effectScale = scale;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    /**
     * Only the static field changes; strokePaint keeps its width, and new strokes take this value
     * when they are created.
     */
    public void setStrokeWidth(float width) {
        CensorView.strokeWidth = width;
    }

    /**
     * Entering ERASE remembers the previous mode for rasterizePaths. Example: BLUR → ERASE → BLUR
     * leaves face paths untouched on the next rasterizePaths call, while BLUR → ERASE → MOSAIC
     * rebuilds them in MOSAIC.
     */
    public void setViewFillMode(FillMode mode) {
        try {
            if (fillMode != FillMode.ERASE && mode == FillMode.ERASE) {
                lastFillMode = fillMode;
            }
            fillMode = mode;
            invalidate();
        } catch (OutOfMemoryError | Exception error) {
            error.printStackTrace();
            onMemoryError();
        }
    }

    /**
     * Each constant builds its own paint, and getSize supplies the strength passed to createPaint.
     * The constant bodies are static contexts, which is why the sizes, colour and width they read
     * are static fields of the view.
     */
    public enum FillMode {
        BLUR {
            @Override
            int getSize() {
                return blurSize;
            }

            @Override
            Paint createPaint(Bitmap sourceBitmap, int size) {
                // The shader is a blurred copy of the whole source with its origin at 0,0, the
                // same as the layer. A stroke therefore shows the blurred pixels at exactly its
                // own position.
                Paint paint = createStrokePaint(blurFilter);
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    Bitmap bitmap = BitmapUtil.blur(sourceBitmap, size);
                    if (bitmap != null && !bitmap.isRecycled())
                        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                }

                return paint;
            }
        },
        MOSAIC {
            @Override
            int getSize() {
                return mosaicSize;
            }

            @Override
            Paint createPaint(Bitmap sourceBitmap, int size) {
                // Like BLUR, but the shader is a pixelated copy of the source.
                Paint paint = createStrokePaint(null);
                Bitmap bitmap = BitmapUtil.pixelate(sourceBitmap, size);
                if (bitmap != null && !bitmap.isRecycled())
                    paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                return paint;
            }
        },
        BAR {
            @Override
            int getSize() {
                return 1;
            }

            @Override
            Paint createPaint(Bitmap sourceBitmap, int size) {
                // Solid fill in effectColor; the stroke width is read when the paint is built.
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(effectColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(strokeWidth);
                return paint;
            }
        },
        MASK {
            @Override
            int getSize() {
                return 1;
            }

            @Override
            Paint createPaint(Bitmap sourceBitmap, int size) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(effectColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(strokeWidth);
                return paint;
            }
        },
        ERASE {
            @Override
            int getSize() {
                return 1;
            }

            @Override
            Paint createPaint(Bitmap sourceBitmap, int size) {
                // CLEAR removes layer pixels under the stroke, so the untouched source shows
                // again. The blur mask feathers the edge and the corner effect rounds sharp turns;
                // getPaint replaces the width and style before each draw.
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(1);
                paint.setColor(Color.BLUE);
                paint.setPathEffect(new CornerPathEffect(10));
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
                return paint;
            }
        };

        abstract int getSize();

        abstract Paint createPaint(Bitmap sourceBitmap, int size);
    }

    /**
     * Caches effect paints per FillMode.
     */
    class PaintCache {
        /**
         * There is one Paint per mode, shared by every path of that mode. Render tasks rebuild
         * paints off the main thread, so the map is a concurrent one.
         */
        final Map<FillMode, Paint> paints = new ConcurrentHashMap<>();

        /**
         * Builds a mode's paint the first time it is asked for and returns the cached one
         * afterwards.
         */
        public Paint paintFor(FillMode fillMode) {
            if (!paints.containsKey(fillMode)) {
                paints.put(fillMode, fillMode.createPaint(sourceBitmap, fillMode.getSize()));
            }
            return paints.get(fillMode);
        }

        /**
         * Has no body, so calls leave the cache unchanged.
         */
        public void reset() {
        }

        /**
         * Replaces the paint with one built at the current getSize. Paths pick it up on their next
         * draw because getPaint reads the cache every time.
         */
        public void rebuild(FillMode fillMode) {
            paints.remove(fillMode);
            paints.put(fillMode, fillMode.createPaint(sourceBitmap, fillMode.getSize()));
        }
    }

    class RenderTask implements Runnable {
        private int step;

        /**
         * The Handler is created when the task is constructed, so messages are handled on that
         * thread's Looper, and the constructing thread must have one. Message 1 rebuilds the layer
         * and redraws, and message 2 only acknowledges a failure.
         */
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        redrawLayers();
                        requestLayout();
                        invalidate();
                        return true;

                    case 2:
                        return true;

                    default:
                        return false;
                }
            }
        });


        public RenderTask(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            // applyEffect is itself synchronized on the view; the monitor is reentrant, and
            // holding it here also covers the message send.
            synchronized (CensorView.this) {
                try {
                    applyEffect(step);
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /** A Path with its fill mode and corner handles that can be moved, scaled, rotated and hit-tested. */
    class CensorPath extends Path {
        /**
         * filled defaults to true, so face paths created with the boolean constructor are filled
         * shapes.
         */
        private FillMode fillMode = FillMode.MOSAIC;
        private float strokeWidth = 1f;
        private boolean face = false;
        private boolean filled = true;
        private List<PointF> corners = new ArrayList<>();
        private TransformMode transformMode = TransformMode.none;
        private PointF lastTouch = new PointF();
        private Region hitRegion = new Region();

        /**
         * Last angle computed by rotateAndScale, used to snap when the angle cannot be computed.
         */
        double rotation = 0;

        /**
         * A negative width makes a filled shape; any other width makes a stroke of that width.
         */
        public CensorPath(FillMode mode, float strokeWidth) {
            this.fillMode = mode;
            if (strokeWidth < 0) {
                this.filled = true;
            } else {
                this.filled = false;
                this.strokeWidth = strokeWidth;
            }
        }

        public CensorPath(FillMode mode, boolean face) {
            this.fillMode = mode;
            this.face = face;
        }

        public FillMode getMode() {
            return fillMode;
        }

        /**
         * Replaces the path contents and records the four bounding corners clockwise from the
         * top-left. They become the drag handles, and transform moves them with the shape.
         */
        public void setShape(Path shape) {
            this.reset();
            this.addPath(shape);
            RectF bounds = new RectF();
            shape.computeBounds(bounds, true);
            corners.clear();
            corners.add(new PointF(bounds.left, bounds.top));
            corners.add(new PointF(bounds.right, bounds.top));
            corners.add(new PointF(bounds.right, bounds.bottom));
            corners.add(new PointF(bounds.left, bounds.bottom));

        }

        double distance(PointF a, PointF b) {
            return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
        }

        /**
         * Rotates and scales about the centre of the current bounds so the shape follows the
         * handle being dragged. Scale is the ratio of the new and old distances from the centre.
         * acos gives an angle of 0–180°, and the cross-product test picks 360 − angle for the
         * other direction. Example: centre (0,0), last (10,0), touch (0,20) give a scale of 2 and
         * 90°, which turns the shape clockwise on screen.
         */
        void rotateAndScale(PointF touch) {
            RectF boundRect = new RectF();
            this.computeBounds(boundRect, true);
            PointF center = new PointF(boundRect.centerX(), boundRect.centerY());
            // get the distance between the center of the current path/ and the first touch
            float d1 = (float) distance(center, lastTouch);

            // get the distance between the center of the current path / and the new touch position
            float d2 = (float) distance(center, touch);

            // scale is the ratio of the new distance to the old one
            float scale = d2 / d1;
            double angle = Math.acos(
                    ((lastTouch.x - center.x) * (touch.x - center.x) + (lastTouch.y - center.y) * (touch.y - center.y))
                            / (d1 * d2)

            );
            angle = angle * 180 / Math.PI;
            // NaN comes from a zero distance (0/0) or rounding outside acos's range; the rotation
            // then snaps based on the previous angle.
            if (Double.isNaN(angle)) {
                angle = (rotation < 90 || rotation > 270) ? 0 : 180; // snap to 0 or 180 degrees
            } else if ((touch.y - center.y) * (lastTouch.x - center.x) < (lastTouch.y - center.y) * (touch.x - center.x)) {
                angle = 360 - angle;
            }

            rotation = angle;
            Matrix m = new Matrix();
            m.postRotate((float) angle % 360, center.x, center.y);
            m.postScale(scale, scale, center.x, center.y);
            this.transform(m);
        }

        // check the press point (scale handle hit or the inside of the mark)
        boolean hitTest(PointF point, float radius) {
            float x = point.x;
            float y = point.y;
            transformMode = TransformMode.none;
            RectF radiusRect = new RectF();
            for (PointF corner : corners) {
                radiusRect.set(corner.x - radius, corner.y - radius, corner.x + radius, corner.y + radius);
                if (radiusRect.contains(x, y)) {
                    lastTouch.set(x, y);
                    transformMode = TransformMode.scale;
                    return true;
                }
            }
            RectF selectableRect = new RectF();
            this.computeBounds(selectableRect, true); // set the selectableRect with current tranform rect path from the Bounds
            hitRegion.setPath(this, new Region((int) selectableRect.left, (int) selectableRect.top, (int) selectableRect.right, (int) selectableRect.bottom)); //create a region with the selectable rect, later it will be use for hittest by contains method
            if (hitRegion.contains((int) point.x, (int) point.y)) { // check if the region is contains current point
                lastTouch.set(x, y);
                return true;
            }
            lastTouch.set(0, 0);
            return false;
        }

        /**
         * Moves by the change since lastTouch, so hitTest must have set lastTouch first; each call
         * then advances it.
         */
        void dragTo(PointF position) {
            switch (transformMode) {
                case none:
                    Matrix m = new Matrix();
                    m.postTranslate(position.x - lastTouch.x, position.y - lastTouch.y);
                    this.transform(m);
                    break;
                case scale:
                    rotateAndScale(position);
                    break;
            }
            lastTouch.set(position);
        }

        public boolean isFace() {
            return face;
        }

        /**
         * All paths of a mode share one Paint, so the width and style are set just before each
         * draw and the caller must draw right away.
         */
        Paint getPaint() {
            Paint paint = paintCache.paintFor(fillMode);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            return paint;
        }

        public List<PointF> getCorners() {
            return corners;
        }

        /**
         * Mapping the handle corners through the same matrix keeps them on the shape after every
         * move, rotation and scale.
         */
        @Override
        public void transform(Matrix matrix) {
            super.transform(matrix);
            float[] mapped = new float[2];
            for (PointF corner : corners) {
                mapped[0] = corner.x;
                mapped[1] = corner.y;
                matrix.mapPoints(mapped);
                corner.set(mapped[0], mapped[1]);
            }
        }
    }
}
