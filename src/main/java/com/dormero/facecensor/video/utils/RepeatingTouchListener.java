/*
 * Turns a held touch into repeated clicks driven by a Handler. A press schedules the repeat
 * runnable after the initial delay, and while the view is enabled the runnable clicks and
 * reschedules itself every interval; release or cancel stops it. repeatCount, reset on each press,
 * decides what release does.
 */
package com.dormero.facecensor.video.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

// Repeats clicks while a view is held down; a short tap fires a single click.
public class RepeatingTouchListener implements View.OnTouchListener {
    private final View.OnClickListener clickListener;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the listener must
     * be created on a thread with a looper, usually the main thread.
     */
    private Handler handler = new Handler();
    private int initialDelayMs;
    private final int intervalMs;
    private View pressedView;
    private int repeatCount = 0;
    private Runnable repeatRunnable = new Runnable() {
        public void run() {
            // A view that becomes disabled stops the repeats and loses its pressed state.
            if (pressedView.isEnabled()) {
                repeatCount++;
                handler.postDelayed(this, intervalMs);
                clickListener.onClick(pressedView);
                return;
            }
            handler.removeCallbacks(repeatRunnable);
            if (pressedView != null) {
                pressedView.setPressed(false);
                pressedView = null;
            }
        }
    };

    public RepeatingTouchListener(int delayMs, int intervalMs, View.OnClickListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null runnable");
        } else if (delayMs < 0 || intervalMs < 0) {
            // Zero is allowed for both values.
            throw new IllegalArgumentException("negative interval");
        } else {
            initialDelayMs = delayMs;
            this.intervalMs = intervalMs;
            clickListener = listener;
        }
    }

    /**
     * Empty hook, called on release after a hold that produced more than two repeats; subclasses
     * can override it.
     */
    public void onRepeatFinished(int id) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view == null) {
                    return true;
                }
                repeatCount = 0;
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelayMs);
                pressedView = view;
                pressedView.setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                if (pressedView != null) {
                    id = pressedView.getId();
                    pressedView.setPressed(false);
                    pressedView = null;
                    // With delay 400 ms and interval 100 ms, a release at 650 ms follows clicks at
                    // 400, 500 and 600, a count of 3, so onRepeatFinished runs. A release at 450
                    // ms leaves a count of 1 and adds no click. A release before 400 ms gives a
                    // single click.
                    if (repeatCount > 2) {
                        onRepeatFinished(id);
                    } else if (repeatCount == 0) {
                        clickListener.onClick(view);
                    }
                }
                return true;
            default:
                // Other actions, such as moves, are not consumed.
                return false;
        }
    }
}
