/*
 * Draws a full-window dimmed layer over an activity, with circular cut-outs around highlighted
 * rectangles and a text and a button inflated from a layout. The Builder creates the overlay,
 * collects highlights and texts, then attaches it to the activity's decor view hidden and fully
 * transparent; show() fades it in. Each button press counts a step and asks the OnStepListener
 * whether to finish. A true answer makes hide() fade the overlay out and detach it from the decor
 * view. The overlay's context must be an Activity, since hide() casts it to one.
 */
package com.dormero.facecensor.video.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.dormero.facecensor.video.R;

import java.util.ArrayList;
import java.util.Iterator;

public class TutorialOverlay extends FrameLayout {
    private final int showDurationMs = 500;
    private final int hideDurationMs = 400;
    private Button actionButton;
    /**
     * Black at alpha 200 of 255, filled over the whole view before the holes are cleared.
     */
    private int backgroundColor = Color.argb(200, 0, 0, 0);
    /**
     * Counts button presses over the overlay's life and is never reset, so the listener sees steps
     * 1, 2, 3 and so on.
     */
    private int clickCount = 0;
    private TextView descriptionView;
    private Paint haloPaint;
    private ArrayList<Rect> highlights = new ArrayList<>();
    private Paint holePaint;
    private OnStepListener stepListener;

    public interface OnStepListener {
        /**
         * Receives the 1-based step number after a button press; returning true fades out and
         * removes the overlay.
         */
        boolean onNext(TutorialOverlay tutorialOverlay, int step);
    }

    public static class Builder {
        private final Activity activity;
        private TutorialOverlay overlay;

        public Builder(Activity activity, OnStepListener listener) {
            this.activity = activity;
            overlay = new TutorialOverlay(activity);
            overlay.setListener(listener);
            // Swallows touches so the views below the overlay can't be clicked.
            overlay.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                }
            });
        }

        public Builder withHighlight(Rect rect) {
            overlay.addHighlight(rect);
            return this;
        }

        public Builder withText(String text) {
            overlay.setText(text);
            return this;
        }

        /**
         * The overlay stays GONE and at alpha 0 after this, so show() must be called to make it
         * appear.
         */
        public TutorialOverlay build() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay);
            overlay.invalidate();
            overlay.setVisibility(View.GONE);
            ViewCompat.setAlpha(overlay, 0.0f);
            return overlay;
        }

        public Builder withButtonText(String text) {
            overlay.setButtonText(text);
            return this;
        }
    }

    public TutorialOverlay(Context context) {
        super(context);
        setup(context);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        ViewCompat.animate(this).alpha(1.0f).setDuration(showDurationMs).start();
    }

    void setup(Context context) {
        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setColor(Color.argb(100, 50, 50, 50));
        // Clears pixels to punch transparent holes into the dimmed background.
        PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        holePaint = new Paint();
        holePaint.setAntiAlias(true);
        holePaint.setColor(Color.TRANSPARENT);
        holePaint.setXfermode(clearMode);
        // Inflating into this view must come before the findViewById calls; setText and
        // setButtonText rely on the two views found here.
        LayoutInflater.from(context).inflate(R.layout.tutor_layout, this);
        descriptionView = findViewById(R.id.desc);
        actionButton = findViewById(R.id.button);
        actionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without a listener a press does nothing and the step count does not advance.
                if (stepListener != null) {
                    clickCount++;
                    if (stepListener.onNext(TutorialOverlay.this, clickCount)) {
                        hide();
                    }
                }
            }
        });
        setDrawingCacheEnabled(true);
        // The CLEAR xfermode needs a software layer to work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // FrameLayout skips onDraw by default; this makes the dim layer and the holes get drawn.
        setWillNotDraw(false);
    }

    public void addHighlight(Rect rect) {
        // Does not invalidate; the new hole appears on the next redraw, such as the one build()
        // triggers.
        highlights.add(rect);
    }

    public void hide() {
        ViewCompat.animate(this).alpha(0.0f).setDuration(hideDurationMs).setListener(new ViewPropertyAnimatorListenerAdapter() {
            public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                // Removal waits for the fade to end, so the overlay keeps swallowing touches
                // during the 400 ms fade.
                Activity activity = (Activity) TutorialOverlay.this.getContext();
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(TutorialOverlay.this);
            }
        }).start();
    }

    public void clearHighlights() {
        highlights.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        Iterator<Rect> it = highlights.iterator();
        while (it.hasNext()) {
            Rect hole = it.next();
            // The radius comes from the width alone, by integer division, so a 100 by 60 rect
            // gives a circle of radius 50 around its centre that reaches past its top and bottom.
            float rad = hole.width() / 2;
            // A slightly larger grey circle drawn under each hole forms a halo.
            Rect halo = new Rect(hole.left - 5, hole.top - 5, hole.right + 5, hole.bottom + 5);
            canvas.drawCircle(halo.centerX(), halo.centerY(), halo.width() / 2, haloPaint);
            canvas.drawCircle(hole.centerX(), hole.centerY(), rad, holePaint);
        }
    }

    public void setButtonText(String text) {
        actionButton.setText(text);
    }

    public void setListener(OnStepListener listener) {
        stepListener = listener;
    }

    public void setText(String text) {
        descriptionView.setText(text);
    }
}
