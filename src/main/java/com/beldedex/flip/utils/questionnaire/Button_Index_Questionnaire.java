/*
 * A square text cell for a question index grid: 100dp by 100dp on a transparent background, with
 * bold, black, centered 28sp text that starts with the label 1.
 */
package com.beldedex.flip.utils.questionnaire;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;

import androidx.appcompat.widget.AppCompatTextView;

import com.beldedex.flip.api.FAPI;

public class Button_Index_Questionnaire extends AppCompatTextView {

    /**
     * Both sizes are converted to pixels once, when the class is loaded.
     */
    private static final int DP100 = (int) FAPI.convertDpToPixel(100);
    private static final int SP28 = (int) FAPI.convertSpToPixels(28);

    public Button_Index_Questionnaire(Context context) {
        super(context);

        // AbsListView.LayoutParams is the type that list-style parents such as GridView expect for
        // their children.
        this.setLayoutParams(new AbsListView.LayoutParams(DP100, DP100));

        this.setBackgroundColor(Color.TRANSPARENT);
        // SP28 is already in pixels, so the unit is PX to avoid scaling it twice.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, SP28);
        this.setTypeface(this.getTypeface(), Typeface.BOLD);
        this.setGravity(Gravity.CENTER);
        this.setTextColor(Color.BLACK);

        this.setText(String.valueOf(1));
    }

}
