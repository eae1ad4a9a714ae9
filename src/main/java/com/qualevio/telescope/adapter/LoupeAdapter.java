/*
 * Supplies six tool cards for a grid, and each card shows an image, a title and a description from
 * one row of the RES table. The constructor computes the image width once from the screen width so
 * that two cards fit side by side. getView then gives every image that width and a fixed aspect
 * ratio. The row order matches the position switch in LoupeFragment.onItemClick, so reordering RES
 * changes which activity each card opens.
 */
package com.qualevio.telescope.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;

public class LoupeAdapter extends BaseAdapter {
    /**
     * Each row holds a drawable id, a title string id and a description string id, in that order.
     */
    private int[][] RES = new int[][]{
            {R.drawable.loupe1, R.string.telescope1,R.string.telescope1_des},
            {R.drawable.loupe2, R.string.telescope4,R.string.telescope4_des},
            {R.drawable.loupe3, R.string.level,R.string.level_des},
            {R.drawable.loupe4, R.string.compass,R.string.compass_des},
            {R.drawable.loupe5, R.string.rule,R.string.rule_des},
            {R.drawable.loupe6, R.string.protractor,R.string.protractor_des}
    };

    int width;
    LayoutInflater inflater;

    public LoupeAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // This is half of the screen width after removing 36dp. For example, on a 1080px screen
        // where dp2px gives 108px, the width is (1080 - 108) / 2 = 486px.
        this.width = (Myapp.getmSWidth() - UiUtil.dp2px(context, 36.0F)) / 2;
    }

    @Override
    public int getCount() {
        return RES.length;
    }

    @Override
    public Object getItem(int position) {
        return RES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = inflater.inflate(R.layout.loupe_item_layout, null);
        ImageView telescope_item_bg = root.findViewById(R.id.telescope_item_bg);
        TextView telescope_item_title = root.findViewById(R.id.telescope_item_title);
        TextView telescope_item_des = root.findViewById(R.id.telescope_item_des);

        telescope_item_bg.getLayoutParams().width = width;
        // Keeps the 481:278 shape with integer division: for a width of 486 the height is 486 *
        // 278 / 481 = 280.
        telescope_item_bg.getLayoutParams().height = width * 278 / 481;
        telescope_item_bg.setImageResource(RES[position][0]);
        telescope_item_title.setText(RES[position][1]);
        telescope_item_des.setText(RES[position][2]);
        return root;
    }
}
