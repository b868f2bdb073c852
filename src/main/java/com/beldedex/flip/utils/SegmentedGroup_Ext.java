package com.beldedex.flip.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import info.hoang8f.android.segmented.SegmentedGroup;

// This just sets the text color to white.
public class SegmentedGroup_Ext extends SegmentedGroup {
    public SegmentedGroup_Ext(Context context) {
        super(context);
    }

    public SegmentedGroup_Ext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after the parent's restyling so the white text is applied last and not overwritten.
     * Every child must be a Button, otherwise the cast throws.
     */
    @Override
    public void updateBackground() {
        super.updateBackground();

        // Change the text color of all the radio buttons after the background
        int childCount = super.getChildCount();

        for (int index = 0; index < childCount; index++) {
            Button customButton = (Button) this.getChildAt(index);

            customButton.setTextColor(Color.WHITE);

            // Breaking at the last index ends the loop where its own condition would.
            if(index == (childCount - 1)) {
                break;
            }
        }
    }
}
