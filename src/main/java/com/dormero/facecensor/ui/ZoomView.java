package com.dormero.facecensor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows content of a given size fitted and centred in the view, times a zoom and pan that the
 * user sets with two fingers. One-finger events go to onSingleTouch; subclasses draw in content
 * coordinates in drawOverlay.
 */
public abstract class ZoomView extends View {
    private final Matrix userMatrix = new Matrix();
    private int contentWidth;
    private int contentHeight;
    private ScaleGestureDetector scaleDetector;
    private float lastFocusX;
    private float lastFocusY;
    private boolean idle = true;
    private boolean dragging = false;

    public ZoomView(Context context) {
        super(context);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                userMatrix.postTranslate(detector.getFocusX() - lastFocusX, detector.getFocusY() - lastFocusY);
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                onZoomChanged();
                invalidate();
                return true;
            }
        });
        // A double tap and drag must not zoom, since one finger draws.
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * Sets the size of the content and resets the zoom.
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        userMatrix.reset();
        invalidate();
    }

    /**
     * Content to view: the fitted and centred content, then the user's zoom and pan.
     */
    Matrix getContentMatrix() {
        Matrix matrix = new Matrix();
        if (contentWidth > 0 && contentHeight > 0) {
            float scale = Math.min((float) getWidth() / contentWidth, (float) getHeight() / contentHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - contentWidth * scale) / 2f, (getHeight() - contentHeight * scale) / 2f);
        }
        matrix.postConcat(userMatrix);
        return matrix;
    }

    public PointF screenToContent(float x, float y) {
        Matrix inverse = new Matrix();
        getContentMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * True while the single finger is down and has moved.
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * False from a second finger until all fingers are up.
     */
    public boolean isIdle() {
        return idle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = getContentMatrix();
        canvas.save();
        canvas.concat(matrix);
        drawOverlay(canvas, matrix);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                idle = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                break;
        }
        if (event.getPointerCount() == 1)
            onSingleTouch(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            idle = true;
            dragging = false;
        }
        return true;
    }

    public abstract void drawOverlay(Canvas canvas, Matrix matrix);

    public abstract void onSingleTouch(MotionEvent event);

    public abstract void onZoomChanged();
}
