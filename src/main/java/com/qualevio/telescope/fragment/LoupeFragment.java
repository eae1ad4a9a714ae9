/*
 * Builds the tools screen: a header image sized from the screen width and a grid of tool cards
 * filled by LoupeAdapter. A tap on a card goes through onItemClick, which maps the card's position
 * to the activity for that tool. The position order here must therefore stay in step with the RES
 * rows of LoupeAdapter. onResume and onPause report page start and end to the analytics agent
 * under the name "LoupeFragment".
 */
package com.qualevio.telescope.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.adapter.LoupeAdapter;
import com.qualevio.telescope.ui.LoupePictureActivity;
import com.qualevio.telescope.ui.LoupeRealTimeActivity;
import com.qualevio.telescope.ui.compass.CompassActivity;
import com.qualevio.telescope.ui.gradienter.GradienterActivity;
import com.qualevio.telescope.ui.protractor.ProtractorActivity;
import com.qualevio.telescope.ui.rule.RuleActivity;

/**
 * 工具主界面。展示工具
 */
public class LoupeFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.loupe_layout, container, false);
        initView(view);
        return view;
    }

    LinearLayout ad_root;

    private void initView(View view) {
        ad_root = view.findViewById(R.id.ad_root);
        ImageView telescope_bottom = view.findViewById(R.id.telescope_bottom);
        // The header takes two thirds of the screen width, and its height keeps the 835:674 shape.
        // For example, a 1080px screen gives a width of 720 and a height of 720 * 674 / 835 = 581.
        int width = Myapp.getmSWidth() * 2 / 3;
        telescope_bottom.getLayoutParams().width = width;
        telescope_bottom.getLayoutParams().height = width * 674 / 835;

        GridView telescope_grid = view.findViewById(R.id.telescope_grid);
        // The adapter fixes its card width from the screen width when constructed, so the cards
        // are sized once each time this view is created.
        telescope_grid.setAdapter(new LoupeAdapter(context));
        telescope_grid.setOnItemClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the RES rows of LoupeAdapter. Any position outside 0 to 5 falls to
        // default and opens nothing.
        switch (position) {
            case 0: // 实时观察
                startActivity(new Intent(context, LoupeRealTimeActivity.class));
                break;
            case 1: // 图片查看
                startActivity(new Intent(context, LoupePictureActivity.class));
                break;
            case 2: // 水平仪
                startActivity(new Intent(context, GradienterActivity.class));
                break;
            case 3: // 指南针
                startActivity(new Intent(context, CompassActivity.class));
                break;
            case 4: // 尺子
                Intent ruleIntent = new Intent(context, RuleActivity.class);
                startActivity(ruleIntent);
                break;
            case 5: // 量角器
                startActivity(new Intent(context, ProtractorActivity.class));
                break;
            default:
                break;
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible period is reported once under the same
        // page name.
        MobclickAgent.onPageStart("LoupeFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoupeFragment");
    }

}
