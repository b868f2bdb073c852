/*
 * TextView that is measured with width and height swapped and draws its usual horizontal text
 * layout rotated a quarter turn, so the text reads bottom to top. The vertical gravity still
 * places the text across the rotated view.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView drawn rotated a quarter turn, reading from bottom to top.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The swapped specs size the text as if it were horizontal, and swapping the result back
        // turns the text's length into the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        // After rotation the view's width runs across the text. For example, width 100, paddings
        // 10 and 10, and layout height 30 leave 50, so center gravity shifts the text by 25.
        int space = getWidth() - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight();
        int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int offset = vertical == Gravity.CENTER_VERTICAL ? space / 2 : vertical == Gravity.BOTTOM ? space : 0;
        canvas.save();
        // Moving the origin to the bottom before rotating by -90 makes the layout's x axis run
        // upward inside the view.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + offset);
        layout.draw(canvas);
        canvas.restore();
    }
}
