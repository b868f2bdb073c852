package com.beldedex.flip.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that draws its range with a given Typeface (an icon font) instead of a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface tf;

    public CustomTypefaceSpan(String family, Typeface tf) {
        super(family);
        this.tf = tf;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(tf);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(tf);
    }
}
