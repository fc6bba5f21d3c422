/*
 * Restyles the RadioButton children declared in XML once inflation is finished: each loses its
 * circle and gets the segment background, segment text colours and padding.
 */
package com.renvenia.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.renvenia.R;

/** A RadioGroup shown as joined segments: the buttons lose their circles and the checked one is highlighted. */
public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 8 dp on the sides and 4 dp at top and bottom; at density 2 that is 16 px and 8 px.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            RadioButton button = (RadioButton) getChildAt(i);
            button.setButtonDrawable(null);
            button.setBackgroundResource(R.drawable.bg_segment);
            button.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_segment));
            button.setPadding(padding, padding / 2, padding, padding / 2);
        }
    }
}
