/*
 * Draws a grey line after every row of a RecyclerView. getItemOffsets reserves the gap and onDraw
 * paints into it for each child on screen. Both must use the same orientation test and the same
 * thickness; otherwise the line paints over a row or the gap is left empty.
 */
package com.renvenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a thin divider line after each row. orientation is the line's: HORIZONTAL lines
 * separate stacked rows, VERTICAL lines separate side-by-side items.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int thickness;
    private final int orientation;

    public DividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // One dp rounded to whole pixels and never less than one: density 2.75 gives 3 px, and
        // 0.75 gives 1 px.
        thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0xFFBDBDBD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // The gap is only below each row, so the last row also gets a line.
            outRect.set(0, 0, 0, thickness);
        } else {
            outRect.set(0, 0, thickness, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // Spans the list's width inside its padding, starting at the row's bottom edge.
                canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + thickness, paint);
            } else {
                canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + thickness, child.getBottom(), paint);
            }
        }
    }
}
