/*
 * Vertical bar whose fill grows from the bottom with progress. Touches set progress from the
 * finger's height and report it to the PosValueInterface.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualevio.telescope.minterface.PosValueInterface;

/**
 * 竖直进度条 0~100，底部为 0。拖动时改变进度并回调 setValue
 */
public class VerticalProgress extends View {

    private int progress;
    private PosValueInterface pvInterface;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamping to 0..100 also absorbs touches dragged above or below the view.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setPvInterface(PosValueInterface pvInterface) {
        this.pvInterface = pvInterface;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xff0aa1ed);
        // The filled part starts (100 - progress)% down: height 200 at 25 starts at 150, filling
        // the bottom quarter.
        canvas.drawRect(0, getHeight() * (100 - progress) / 100f, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getHeight() > 0) {
                    // A finger at y 50 on height 200 gives (200 - 50) × 100 / 200 = 75.
                    setProgress((int) ((getHeight() - event.getY()) * 100 / getHeight()));
                    if (pvInterface != null) {
                        pvInterface.setValue(progress);
                    }
                }
                break;
        }
        // Returning true for every action keeps MOVE events coming after DOWN; UP and other
        // actions change nothing.
        return true;
    }
}
