/*
 * Supplies a fixed list of fragments to a ViewPager through the activity's support fragment
 * manager.
 */
package com.nortanix.nortanix.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;

    public FragmentListPagerAdapter(AppCompatActivity activity, List<Fragment> fragments) {
        super(activity.getSupportFragmentManager());
        // The list is kept by reference, so getCount and getItem follow any later change to it,
        // and each position indexes it directly.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
