/*
 * Dagger-style members injector that fills the two public fragment fields of MainTabsController
 * from providers. create and the constructor only store the providers. Each injectMembers call
 * asks each provider for an instance and writes it straight into the target.
 */
package com.nortanix.nortanix.fragments.main;

import com.nortanix.nortanix.fragments.dashboard.DashboardFragment;
import com.nortanix.nortanix.fragments.graphs.GraphsFragment;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class MainTabsControllerMembersInjector implements MembersInjector<MainTabsController> {
    private final Provider<DashboardFragment> monitorProvider;

    private final Provider<GraphsFragment> summaryProvider;

    public MainTabsControllerMembersInjector(Provider<DashboardFragment> monitorProvider, Provider<GraphsFragment> summaryProvider ) {
        // These asserts run only when assertions are enabled.
        assert monitorProvider != null;
        this.monitorProvider = monitorProvider;
        assert summaryProvider != null;
        this.summaryProvider = summaryProvider;
    }

    public static MembersInjector<MainTabsController> create(Provider<DashboardFragment> monitorProvider, Provider<GraphsFragment> summaryProvider ) {
        return new MainTabsControllerMembersInjector(monitorProvider, summaryProvider);
    }

    @Override
    public void injectMembers(MainTabsController instance) {
        // A null target is rejected before either provider is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.monitorFragment = monitorProvider.get();
        instance.summaryFragment = summaryProvider.get();
    }

}
