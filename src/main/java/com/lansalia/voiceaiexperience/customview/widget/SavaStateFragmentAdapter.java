/*
 * FragmentStatePagerAdapter backed by a list the caller supplies: getCount is the list's size, and
 * getItem hands out the stored instances rather than creating new fragments.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments, saving their state when they leave the pager. A fragment
 * without arguments gets its page number as the "id" argument (a decimal string), which
 * MListFragment reads to pick its list.
 */
public class SavaStateFragmentAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> list;

    public SavaStateFragmentAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        // The list is kept by reference, so changes the caller makes to it change the pages.
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = list.get(position);
        // Arguments are added only to a fragment that has none, so existing arguments are never
        // overwritten; for example, the third fragment gets id "2".
        if (fragment.getArguments() == null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(position));
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
