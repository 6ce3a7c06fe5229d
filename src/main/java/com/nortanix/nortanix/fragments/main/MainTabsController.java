/*
 * Builds the main screen's tab pager from fragments supplied by dependency injection. The
 * constructor must inject before setupTabs runs, because setupTabs puts monitorFragment and
 * summaryFragment into the pager list. The dashboard page is always first. A second summary page
 * exists only when a user token is stored; without a token the tab strip is hidden and the single
 * page shows alone.
 */
package com.nortanix.nortanix.fragments.main;

import android.databinding.BaseObservable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.MainFragmentBinding;
import com.nortanix.nortanix.fragments.dashboard.DashboardFragment;
import com.nortanix.nortanix.fragments.graphs.GraphsFragment;
import com.nortanix.nortanix.support.FragmentListPagerAdapter;
import com.nortanix.nortanix.util.Preferences;

import java.util.ArrayList;

public class MainTabsController extends BaseObservable {

    private ArrayList<Fragment> fragments;
    private FragmentListPagerAdapter pagerAdapter;
    private MainFragmentBinding binding;
    private FragmentActivity activity;
    /**
     * Public and non-final so the members injector in this package can assign it directly.
     */
    public DashboardFragment monitorFragment;  //dashboardFragment
    public GraphsFragment summaryFragment;

    public MainTabsController(AppCompatActivity activity, MainFragmentBinding binding) {
        this.activity = activity;
        this.binding = binding;
        // Fills both fragment fields; calling setupTabs before this would put null entries into
        // the pager list.
        App.getStaticAppComponent().inject(this);
        setupTabs();
    }

    /**
     * Setup tabs and fragment view pager for the main screen.
     * The summary tab is only shown when a user token is stored.
     */
    private void setupTabs(){
        fragments = new ArrayList<>();
        fragments.add(monitorFragment);

        if (!TextUtils.isEmpty(Preferences.userToken.getValue())) {
            fragments.add(summaryFragment);
        }

        pagerAdapter = new FragmentListPagerAdapter((AppCompatActivity)activity, fragments);
        binding.viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) and getTabAt(1) only
        // return tabs after this call.
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        //add tab titles
        binding.tabLayout.getTabAt(0).setText(App.getInstance().getResources().getString(R.string.real_time_monitors));
        // Repeats the token check from above; tab index 1 exists only when the summary fragment
        // was added, so both checks must agree.
        if (!TextUtils.isEmpty(Preferences.userToken.getValue())) {
            binding.tabLayout.getTabAt(1).setText(App.getInstance().getResources().getString(R.string.drawer_weekly_summary_button));
        } else {
            binding.tabLayout.setVisibility(View.GONE);
        }
    }


}
