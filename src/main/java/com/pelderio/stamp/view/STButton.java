/*
 * Button that forces the app font: each two-argument setTypeface call drops the requested style
 * and applies Fonts.getTypeface for its context instead. The one-argument call it makes does not
 * route back here.
 */
package com.pelderio.stamp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.settings.Fonts;

public class STButton extends AppCompatButton {
    public STButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        setTypeface(Fonts.getTypeface(getContext()));
    }
}
