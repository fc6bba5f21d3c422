/*
 * Turns a single tap on a RecyclerView row into an onItemClick call with the row's view and its
 * adapter position. As an item touch listener it sees each event before the rows do.
 */
package com.renvenia;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Passes a tapped row's view and adapter position to its listener. */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // The detector returns true only when a tap-up is recognised. Down, move and scroll events
        // fall through, so the list still scrolls.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        View child = view.findChildViewUnder(event.getX(), event.getY());
        if (child != null && detector.onTouchEvent(event)) {
            // The position is RecyclerView.NO_POSITION (-1) while the row is being removed or the
            // adapter is changing, so listeners should check it.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true intercepts the gesture, so the row itself gets a cancel and its own
            // click listener does not also fire.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
