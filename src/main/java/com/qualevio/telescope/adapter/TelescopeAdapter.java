/*
 * Supplies a strip of ten telescope images, looked up by resource name, and marks one of them as
 * selected. setSelectPos stores the chosen position and asks the list to redraw, and getView then
 * shows the selection border only on that row. The selected position is a static field, so all
 * instances and any code reading TelescopeAdapter.selectPos share one value. That value outlives
 * any single adapter.
 */
package com.qualevio.telescope.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.ResourcesUtils;

import java.util.ArrayList;

public class TelescopeAdapter extends BaseAdapter {

    private static final int BRUSH_NUM = 10;// 望远镜刷子 数目

    public static int selectPos = 0;
    public ArrayList<Integer> bitList = new ArrayList<>();
    LayoutInflater inflater;
    RelativeLayout.LayoutParams lp;

    public TelescopeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        lp = new RelativeLayout.LayoutParams(Myapp.getmSWidth() / 7, Myapp.getmSWidth() / 7);
        for (int i = 0; i < BRUSH_NUM; i++) {
            // Names run from "tele0" to "tele9", and each looked-up id is added without a check,
            // so the list starts with BRUSH_NUM entries.
            int resid = ResourcesUtils.getDrableId(context, "tele" + i);
            bitList.add(resid);
        }
    }

    public void setSelectPos(int pos) {
        selectPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bitList.size();
    }

    @Override
    public Object getItem(int position) {
        return bitList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse their ViewHolder from the tag. Both the image and the border
        // visibility are therefore set on every call below, otherwise a recycled row would keep
        // the previous row's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.picture_item_layout, null);
            holder = new ViewHolder();
            holder.iv = convertView.findViewById(R.id.picture_item_iv);
            holder.vip = convertView.findViewById(R.id.picture_item_vip);
            holder.picture_board = convertView.findViewById(R.id.picture_board);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iv.setImageResource(bitList.get(position));
        // Only the row equal to selectPos shows the border. For example, after setSelectPos(3),
        // rows 0-2 and 4-9 have the border set to GONE.
        if (selectPos == position) {
            holder.picture_board.setVisibility(View.VISIBLE);
        } else {
            holder.picture_board.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView iv, vip, picture_board;
    }

    public void clear() {
        bitList.clear();
        bitList = null;
    }
}
