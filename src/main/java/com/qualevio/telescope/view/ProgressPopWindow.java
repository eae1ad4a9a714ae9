/*
 * Shows a narrow brightness popup holding a vertical progress bar and a numeric label. The initial
 * value fills both. Each value the bar reports through PosValueInterface first updates the stored
 * value, then the label, then the ProgressInterface listener. show() anchors the popup at the
 * anchor view's x position in its window, lifted from the bottom edge by the parent view's height.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualevio.telescope.R;
import com.qualevio.telescope.minterface.PosValueInterface;
import com.qualevio.telescope.minterface.ProgressInterface;
import com.qualevio.telescope.util.UiUtil;

/**
 * 亮度调节弹窗
 */
public class ProgressPopWindow extends PopupWindow {
    protected Context mContext;
    private LayoutInflater inflater;
    private ProgressInterface progressInterface;
    /**
     * Holds the latest value, set by the constructor and then by each bar report.
     */
    private int value;
    VerticalProgress progress;
    TextView text;

    public ProgressPopWindow(Context context, ProgressInterface progressInterface, int value) {
        super(context);
        this.mContext = context;
        this.progressInterface = progressInterface;
        this.value = value;
        inflater = LayoutInflater.from(mContext);
        initView();
    }

    public void initView() {
        View view=inflater.inflate(R.layout.progress_layout, null);
        TextView textTitle=view.findViewById(R.id.text_title);
        text=view.findViewById(R.id.text);
        progress=view.findViewById(R.id.progress);
        textTitle.setText("亮度");
        text.setText(value+"");
        progress.setProgress(value);
        // The stored value is updated before the label and the listener, so both see the same
        // number.
        progress.setPvInterface(new PosValueInterface() {
            @Override
            public void setValue(int value) {
                ProgressPopWindow.this.value=value;
                text.setText(ProgressPopWindow.this.value+"");
                if(progressInterface!=null){
                    progressInterface.setValue(ProgressPopWindow.this.value);
                }
            }
        });
        // A background drawable, together with the focusable and outside-touchable flags, lets a
        // touch outside close the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(view);
        // Width is fixed at 45dp converted to pixels; height wraps the layout.
        setWidth(UiUtil.dp2px(mContext,45));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.pop_animation);
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);
    }

    public void show(View view,View parentView) {
        // x comes from the anchor's position in its window; with BOTTOM gravity, the y offset of
        // parentView.getHeight() lifts the popup by that many pixels.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        this.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, x, parentView.getHeight());
    }
}
