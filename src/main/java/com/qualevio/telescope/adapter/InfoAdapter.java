/*
 * Feeds a list with six fixed article titles, and tapping a title opens SimpleWebView with the
 * matching address passed as the "url" extra. Each row of the info table pairs a display title at
 * index 0 with its address at index 1, and every adapter method reads that same table by position.
 */
package com.qualevio.telescope.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualevio.telescope.R;
import com.qualevio.telescope.ui.SimpleWebView;

public class InfoAdapter extends BaseAdapter {
    /**
     * Row order is the on-screen order, and getItem returns the whole two-element row rather than
     * just the title.
     */
    private String[][] info = {{"天文望远镜发展简史", "https://zhuanlan.zhihu.com/p/43497573"}
            , {"望远镜有哪些分类", "https://www.jy135.com/shuma/93565.html"},
            {"天文望远镜之分类说", "https://zhuanlan.zhihu.com/p/156891731"},
            {"望远镜入门知识及选购", "https://www.bilibili.com/read/cv17579080"},
            {"中国第一具军用望远镜", "http://www.yn.xinhuanet.com/reporter/2022-05/18/c_1310597211.htm"},
            {"中国天眼FAST全解析", "https://baike.baidu.com/item/500%E7%B1%B3%E5%8F%A3%E5%BE%84%E7%90%83%E9%9D%A2%E5%B0%84%E7%94%B5%E6%9C%9B%E8%BF%9C%E9%95%9C/2504551?fromtitle=%E5%A4%A9%E7%9C%BC&fromid=56661911&fr=aladdin"},};

    /**
     * Kept for the click listeners created in getView, which launch the page viewer from it.
     */
    private Context context;
    private LayoutInflater inflater;

    public InfoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return info.length;
    }

    @Override
    public Object getItem(int position) {
        return info[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, so each listener below belongs to the row it was
        // built for.
        View v = inflater.inflate(R.layout.info_item_layout, null);
        TextView tv = v.findViewById(R.id.info_item);
        tv.setText(info[position][0]);
        // The tap is handled on the TextView itself, and the captured position selects
        // info[position][1] as the page to open.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intet = new Intent(context, SimpleWebView.class);
                intet.putExtra("url", info[position][1]);
                context.startActivity(intet);
            }
        });
        return v;
    }
}
