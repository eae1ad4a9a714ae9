/*
 * Presents the frame choices from TelescopeAdapter as a grid in a popup. Tapping a cell marks it
 * selected in the adapter, passes its position to BoardCallback, logs an analytics event and
 * closes the popup. The size comes from the screen, not the anchor. Width is 38.2% of the longer
 * side and height is the shorter side minus 50dp, whatever the orientation.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.adapter.TelescopeAdapter;
import com.qualevio.telescope.minterface.BoardCallback;
import com.qualevio.telescope.util.UiUtil;

/**
 * 镜框选择项目
 */
public class TelescopePopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    Context context;
    TelescopeAdapter adapter;
    BoardCallback callback;

    public TelescopePopWindow(Context context, BoardCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.telescope_pop_layout, null);
        GridView brush_grid = view.findViewById(R.id.brush_grid);
        adapter = new TelescopeAdapter(context);
        brush_grid.setAdapter(adapter);
        brush_grid.setOnItemClickListener(this);
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(view);
        // For example, on a 1080x2340 screen the width is (int)(2340*0.382) = 893 and the height
        // is 1080 minus 50dp in pixels.
        int min, max;
        if (Myapp.getmSWidth() < Myapp.getmSHeight()) {
            min = Myapp.getmSWidth();
            max = Myapp.getmSHeight();
        } else {
            min = Myapp.getmSHeight();
            max = Myapp.getmSWidth();
        }
        setWidth((int) (max * 0.382f));
        setHeight(min - UiUtil.dp2px(context, 50));
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);
    }

    public void show(View view) {
        // Pinned to the bottom-left, with an x offset of 0 and a lift equal to the anchor's
        // height.
        this.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0, view.getHeight());
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            // The adapter marks the selection before the callback runs, so the grid shows the
            // choice if it is opened again.
            adapter.setSelectPos(position);
        }
        if (callback != null) {
            callback.setBoard(position);
        }
        // The event label joins the text with the position; position 3 gives "镜框3".
        MobclickAgent.onEvent(context, "func_use", "镜框"+position);
        dismiss();
    }
}
