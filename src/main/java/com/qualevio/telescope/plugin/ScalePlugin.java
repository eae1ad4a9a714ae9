/*
 * Turns two-finger touch events into zoom and pan on a Matrix shared with the drawing view, then
 * asks that view to redraw. A second finger going down marks the view as in rate mode and records
 * both finger positions, their spacing and their midpoint. Each move compares the new positions
 * with these to get a scale factor and a shift of the midpoint. It applies both to the matrix and
 * keeps the new positions as the baseline for the next move. The matrix is held by reference, so
 * every change shows wherever the view draws with it.
 */
package com.qualevio.telescope.plugin;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.qualevio.telescope.util.MathUtil;
import com.qualevio.telescope.view.BaseDrawView;

public class ScalePlugin {
    private BaseDrawView drawView;
    /**
     * Positions of pointer 0 (x0, y0) and pointer 1 (x1, y1) from the previous event, used to
     * measure how far each finger moved.
     */
    public float x0, x1, y0, y1;
    /**
     * Finger spacing when zoom was last applied; it only changes when a move passes the 4px
     * threshold.
     */
    float oldDist = 1f;

    /**
     * Pivot for scaling, and the reference point for panning on each axis.
     */
    PointF mid = new PointF();

    /**
     * Factor applied on the latest move; it is 1 when the spacing change was too small to count.
     */
    public float scale = 1.f;
    float tranX = 0.f;
    float tranY = 0.f;
    /**
     * Net step counts per axis: incremented when the midpoint moved in the positive direction,
     * decremented otherwise, including when it did not move.
     */
    int xTranCount = 0;
    int yTranCount = 0;

    private Matrix matrix;

    public ScalePlugin(BaseDrawView drawView, Matrix matrix) {
        this.drawView = drawView;
        this.matrix = matrix;
    }

    public void scaleMode(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                drawView.isRateMode = true;
                x0 = event.getX(0);
                y0 = event.getY(0);
                x1 = event.getX(1);
                y1 = event.getY(1);
                oldDist = MathUtil.spacing(event);
                MathUtil.midPoint(mid, event);
                break;
            case MotionEvent.ACTION_MOVE:
                float tempX0 = event.getX(0);
                float tempY0 = event.getY(0);
                float tempX1 = event.getX(1);
                float tempY1 = event.getY(1);
                double tempRate1 = MathUtil.distance(tempX0, tempY0, tempX1, tempY1) - oldDist;
                // A change in finger spacing of 4px or less since the last applied zoom counts as
                // no zoom. oldDist is not updated then, so small steps add up until they pass 4px
                // (e.g. 200 to 210 gives scale 1.05).
                if (Math.abs(tempRate1) > 4) {
                    float tempDist = MathUtil.spacing(event);
                    scale = tempDist / oldDist;
                    oldDist = tempDist;
                } else {
                    scale = 1;
                }
                // Pans only when both fingers moved the same way on x, so the product is positive;
                // e.g. displacements of +3 and +5 give 15. Opposite moves are a pinch and leave
                // tranX at 0.
                if ((tempX0 - x0) * (tempX1 - x1) > 0) {
                    float tempTranX = (tempX0 + tempX1) / 2;
                    if (tempTranX > mid.x) {
                        tranX = tempTranX - mid.x;
                        xTranCount++;
                    } else {
                        tranX = tempTranX - mid.x;
                        xTranCount--;
                    }
                    mid.x = tempTranX;
                } else {
                    tranX = 0;
                }
                if ((tempY0 - y0) * (tempY1 - y1) > 0) {
                    float tempTranY = (tempY0 + tempY1) / 2;
                    if (tempTranY > mid.y) {
                        tranY = tempTranY - mid.y;
                        yTranCount++;
                    } else {
                        tranY = tempTranY - mid.y;
                        yTranCount--;
                    }
                    mid.y = tempTranY;
                } else {
                    tranY = 0;
                }
                // Saving these makes the next move measure displacement from this event rather
                // than from the first touch.
                x0 = tempX0;
                x1 = tempX1;
                y0 = tempY0;
                y1 = tempY1;
                // mapRadius(1) gives the current zoom of the matrix. Shrinking stops once it is
                // 0.1 or less and enlarging stops at 800 or more, while the pan below is still
                // applied.
                if (!(matrix.mapRadius(1) <= 0.1 && scale < 1 || matrix.mapRadius(1) >= 800 && scale > 1)) {
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
                matrix.postTranslate(tranX, tranY);
                drawView.invalidate();
                break;
        }

    }
}
