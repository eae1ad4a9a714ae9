/*
 * Supplies the home screen pager with its three fragments by position. It creates a new fragment
 * whenever the pager asks for one.
 */
package com.qualevio.telescope.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualevio.telescope.fragment.InfoFragment;
import com.qualevio.telescope.fragment.LoupeFragment;
import com.qualevio.telescope.fragment.MyFragment;

/**
 * 首页三个页面，顺序与底部菜单一致：工具、资讯、我的
 */
public class HomeBottomAdapter extends FragmentPagerAdapter {

    public HomeBottomAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and any position outside 0..2 fall through to LoupeFragment. Position 1 is
        // InfoFragment and 2 is MyFragment.
        switch (position) {
            case 1:
                return new InfoFragment();
            case 2:
                return new MyFragment();
            default:
                return new LoupeFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases above, so the pager never asks for a page past 2.
        return 3;
    }
}
