/*
 * Ruler screen. It adds a RuleView that draws millimeter ticks down the left edge, spaced from the
 * screen's vertical dpi, so the distances match real length.
 */
package com.qualevio.telescope.ui.rule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;

/**
 * 尺子：沿屏幕左边画厘米、毫米刻度，按屏幕 dpi 换算为实际长度
 */
public class RuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rule_layout);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.rule);
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.rule_root)).addView(new RuleView(this));
    }

    public static class RuleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 每毫米的像素数：竖直方向 dpi / 25.4
         */
        public final float pxPerMm;

        public RuleView(Context context) {
            super(context);
            // Example: a ydpi of 403 gives about 15.87 px per mm, so 1 cm is about 158.7 px. ydpi
            // is used because the ruler runs vertically.
            pxPerMm = context.getResources().getDisplayMetrics().ydpi / 25.4f;
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);
            paint.setTextSize(UiUtil.sp2px(context, 14));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Tick lengths scale with the view width: 2 units for whole centimeters, 1.5 for half
            // centimeters and 1 for millimeters.
            float unit = getWidth() / 12f;
            // 整厘米最长并标数字，半厘米次之，毫米最短
            for (int mm = 0; mm * pxPerMm <= getHeight(); mm++) {
                float y = mm * pxPerMm;
                float len = mm % 10 == 0 ? unit * 2 : (mm % 5 == 0 ? unit * 1.5f : unit);
                canvas.drawLine(0, y, len, y, paint);
                // Every whole centimeter except 0 gets its number. The text is shifted down a
                // third of its size to sit level with its tick.
                if (mm % 10 == 0 && mm > 0) {
                    canvas.drawText(String.valueOf(mm / 10), unit * 2.3f, y + paint.getTextSize() / 3, paint);
                }
            }
        }
    }
}
