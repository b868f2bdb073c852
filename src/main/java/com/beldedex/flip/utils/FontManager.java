/*
 * Loads a Typeface from the app's assets and sets a typeface on the TextViews of a view tree.
 * markAsIconContainer walks the tree depth first: a ViewGroup only hands the typeface on to each
 * child, a TextView takes it, and any other view is left unchanged.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Loads asset fonts and applies an icon font to a view tree.
 */
public class FontManager {

    public static Typeface getTypeface(Context context, String font) {
        return Typeface.createFromAsset(context.getAssets(), font);
    }

    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                markAsIconContainer(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
