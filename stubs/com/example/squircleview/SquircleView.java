// Stand-in for SquircleView (no artifact is served): the rounded-square picture of a list row, drawn
// as one solid shape.
package com.example.squircleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SquircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SquircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x5C, 0x6B, 0xC0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float corner = Math.min(getWidth(), getHeight()) * 0.3f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), corner, corner, paint);
    }
}
