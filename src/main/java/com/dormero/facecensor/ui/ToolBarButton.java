package com.dormero.facecensor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dormero.facecensor.R;

/**
 * A tool: an image over a word. The custom attribute itag gives it a resource id of its own.
 */
public class ToolBarButton extends AppCompatTextView {
    private final int itag;

    public ToolBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBarButton);
        itag = a.getResourceId(R.styleable.ToolBarButton_itag, 0);
        a.recycle();
    }

    public int getItag() {
        return itag;
    }

    public void setImageResource(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
}
