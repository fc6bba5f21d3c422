/*
 * Adds a fixed gap above every row of a RecyclerView except the first.
 */
package com.renvenia;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Leaves space pixels above every row but the first. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed reports position -1, so it gets no gap while it animates out.
        outRect.set(0, parent.getChildAdapterPosition(view) > 0 ? space : 0, 0, 0);
    }
}
