/*
 * Starts from the text size the view had at construction and lowers it 1 px at a time until the
 * widest newline-separated line fits inside the horizontal padding. It stops at 8 sp even if the
 * text still overflows. This runs after every setText and whenever the width changes.
 */
package com.pelderio.stamp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text size, down to a minimum, until every line of its text fits
 * the view's width.
 */
public class AutoFitTextView extends AppCompatTextView {
    private static final float MIN_TEXT_SIZE_SP = 8;
    private float maxTextSize;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured only once, so later shrinking never lowers the starting size, and shorter text
        // can grow back to it.
        maxTextSize = getTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) fitText(w);
    }

    private void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Skips fitting before layout, when the width is 0. It also skips it when setText runs
        // from the superclass constructor, before maxTextSize has been assigned.
        if (available <= 0 || maxTextSize == 0) return;
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        // Measures with a copy of the paint so the view's own paint is untouched during the
        // search.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // For example, starting at 48 px with a 16 px minimum (8 sp at density 2), the loop never
        // goes below 16 px.
        while (size > min && widestLine(paint) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // The size is set only when it changed, which avoids an extra layout pass.
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private float widestLine(Paint paint) {
        float widest = 0;
        for (String line : getText().toString().split("\n")) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
