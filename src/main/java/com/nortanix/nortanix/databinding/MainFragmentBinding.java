/*
 * View holder for the main fragment. It finds the tab strip and the pager by id once at
 * construction, and stores the controller passed to setController.
 */
package com.nortanix.nortanix.databinding;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.fragments.main.MainTabsController;

/**
 * Binding of layout main_fragment: the tab strip and the pager MainTabsController fills.
 */
public class MainFragmentBinding extends LayoutBinding {
    public final TabLayout tabLayout;
    public final ViewPager viewPager;
    /**
     * Assigned after construction, so it is null until setController is called.
     */
    private MainTabsController controller;

    public MainFragmentBinding(View root) {
        super(root);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
    }

    public void setController(MainTabsController controller) {
        this.controller = controller;
    }
}
