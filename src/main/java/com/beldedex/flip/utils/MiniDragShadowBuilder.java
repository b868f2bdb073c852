/*
 * Supplies a nearly invisible drag shadow: a 2x2 pixel light gray square with the touch point at
 * (1,1), its centre. The drawable is static, so every new builder replaces the one all instances
 * share.
 */
package com.beldedex.flip.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class MiniDragShadowBuilder extends View.DragShadowBuilder {

    private static Drawable shadow;

    public MiniDragShadowBuilder(View v) {
        super(v);
        shadow = new ColorDrawable(Color.LTGRAY);
    }

    @Override
    public void onProvideShadowMetrics (Point size, Point touch){
        shadow.setBounds(0, 0, 2, 2);
        size.set(2, 2);
        touch.set(1, 1);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        shadow.draw(canvas);
    }
}
