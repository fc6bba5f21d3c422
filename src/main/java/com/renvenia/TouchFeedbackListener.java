/*
 * Gives pressed feedback: halves a view's alpha on touch down and restores it when the touch ends.
 */
package com.renvenia;

import android.view.MotionEvent;
import android.view.View;

/** Dims a view while it is pressed. Returns false, so clicks still reach the view. */
public class TouchFeedbackListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel restores the alpha too, for a press that turns into scrolling the list.
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
