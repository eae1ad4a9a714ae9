/*
 * Builds the news screen by inflating the layout, setting its top title and attaching an
 * InfoAdapter to the list. The adapter uses the context that BaseFragment stored in onAttach.
 */
package com.qualevio.telescope.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevio.telescope.R;
import com.qualevio.telescope.adapter.InfoAdapter;

/**
 * 资讯列表，点击标题由 InfoAdapter 打开文章
 */
public class InfoFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context field is already set here, because onAttach runs before onCreateView.
        View view = inflater.inflate(R.layout.info_layout, container, false);
        ((TextView) view.findViewById(R.id.top_title)).setText(R.string.str_info);
        ((ListView) view.findViewById(R.id.info_list)).setAdapter(new InfoAdapter(context));
        return view;
    }
}
