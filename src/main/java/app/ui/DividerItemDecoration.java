/*
 * Draws a divider drawable between RecyclerView rows, using the orientation given at construction.
 * getItemOffsets reserves the divider's intrinsic size after each child. onDraw paints the divider
 * into that gap for every attached child. A vertical list gets horizontal lines below its rows,
 * and a horizontal list gets vertical lines to the right of them.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    /**
     * Holds LinearLayoutManager.VERTICAL or HORIZONTAL; setOrientation rejects anything else.
     */
    private int orientation;

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        final TypedArray attributes = context.obtainStyledAttributes(ATTRS);
        this.divider = divider;
        attributes.recycle();
        // Throws IllegalArgumentException here for any orientation other than the two
        // LinearLayoutManager values.
        setOrientation(orientation);
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        // Space goes only on the bottom or right side, so the first row has no gap before it and
        // the last row still has one after it.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }



    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(canvas, parent);

        } else {
            drawVerticalDividers(canvas, parent);

        }
    }

    public void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts at the child's right edge plus its margin and follows its animated horizontal
            // translation, rounded to whole pixels.
            int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
            // As wide as the intrinsic width that getItemOffsets reserves.
            int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    public void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        // The line spans the list's width inside its left and right padding, the same for every
        // row.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: bottom 100, bottomMargin 4 and translationY 2.6 give top 100 + 4 + 3 = 107,
            // and an intrinsic height of 1 then gives bottom 108.
            int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }
}
