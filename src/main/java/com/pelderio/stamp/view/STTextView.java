/*
 * TextView subclass whose setTypeface override only delegates to the parent, so it behaves like
 * AppCompatTextView inflated from XML.
 */
package com.pelderio.stamp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class STTextView extends AppCompatTextView {
    public STTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
    }
}
