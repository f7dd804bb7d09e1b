package com.dormero.facecensor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tools; a tool's index is its child order. A tap on the current tool reselects it; a
 * tap on another makes it current and reaches onToolSelected only when the listener intercepts
 * that index. No tool is current until setCurrent.
 */
public class ToolsLayout extends LinearLayout {

    public interface OnToolSelectedListener {
        boolean shouldIntercept(int index);

        void onToolSelected(View v, int index);

        void onToolReselected(View v, int index);
    }

    private OnToolSelectedListener listener;
    private int current = -1;

    public ToolsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolClick(v, index);
                }
            });
        }
    }

    void onToolClick(View v, int index) {
        if (index == current) {
            if (listener != null)
                listener.onToolReselected(v, index);
            return;
        }
        setCurrent(index);
        if (listener != null && listener.shouldIntercept(index))
            listener.onToolSelected(v, index);
    }

    public void setCurrent(int index) {
        current = index;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == index);
    }

    public void setListener(OnToolSelectedListener listener) {
        this.listener = listener;
    }
}
