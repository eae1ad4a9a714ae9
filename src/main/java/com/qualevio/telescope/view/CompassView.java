/*
 * Draws a compass dial that is cached as a bitmap and turned by the negative heading on each draw.
 * setValue only stores the heading without requesting a redraw, so the caller invalidates to show
 * it. The cached bitmap lives until recycle, and a later draw builds it again.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.qualevio.telescope.util.BitmapUtil;

/**
 * 实时观察页的小指南针：表盘按航向反向旋转，北针始终指向北
 */
public class CompassView extends View {

    private int value;
    private Bitmap dialBitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 航向角度，0 为正北
     */
    public void setValue(int degrees) {
        value = degrees;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Rebuilt when missing or when the smaller side of the view changes, so a resize redraws
        // the dial at the new size.
        if (!BitmapUtil.isBitmapNotNull(dialBitmap) || dialBitmap.getWidth() != size) {
            BitmapUtil.clearBmp(dialBitmap);
            dialBitmap = createDial(size);
        }
        canvas.save();
        // Rotating by -value around the square's center turns the dial against the heading: at 90
        // the north tip points left.
        canvas.rotate(-value, size / 2f, size / 2f);
        // In a view that is not square the dial sits in the top-left size × size square.
        canvas.drawBitmap(dialBitmap, 0, 0, null);
        canvas.restore();
    }

    private Bitmap createDial(int size) {
        Bitmap bitmap = BitmapUtil.createBitmap(size, size);
        Canvas c = new Canvas(bitmap);
        float r = size / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        // A radius of r - 2 keeps the 2-pixel stroke inside the bitmap.
        c.drawCircle(r, r, r - 2, paint);
        paint.setStyle(Paint.Style.FILL);
        Path north = new Path();
        north.moveTo(r, 4);
        // The north triangle runs from 4 px below the top to the center, with a base 2r/5 wide.
        north.lineTo(r - r / 5, r);
        north.lineTo(r + r / 5, r);
        north.close();
        paint.setColor(Color.RED);
        c.drawPath(north, paint);
        Path south = new Path();
        south.moveTo(r, size - 4);
        south.lineTo(r - r / 5, r);
        south.lineTo(r + r / 5, r);
        south.close();
        paint.setColor(Color.WHITE);
        c.drawPath(south, paint);
        return bitmap;
    }

    /**
     * 释放表盘位图
     */
    public void recycle() {
        BitmapUtil.clearBmp(dialBitmap);
        dialBitmap = null;
    }
}
