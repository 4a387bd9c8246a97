/*
 * Feeds a ViewPager with a fixed list of fragments in list order: page i is list.get(i), and the
 * page count is the list size. The list is kept by reference, so changes the caller makes to it
 * reach the pager.
 */
package com.evvinex.zhjs.activity.dygattend;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 底部按钮切换的页面适配器：按顺序显示给定的fragment
 */
public class FragmentViewpagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> list;

    public FragmentViewpagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
