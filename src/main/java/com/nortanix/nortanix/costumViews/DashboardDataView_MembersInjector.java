/*
 * Dagger members injector that fills DashboardDataView's package-visible inflater field from a
 * Provider. create wraps the provider. injectMembers throws NullPointerException for a null view
 * and otherwise asks the provider for a LayoutInflater on each call.
 */
package com.nortanix.nortanix.costumViews;

import android.view.LayoutInflater;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class DashboardDataView_MembersInjector implements MembersInjector<DashboardDataView> {
  private final Provider<LayoutInflater> inflaterProvider;

  public DashboardDataView_MembersInjector(Provider<LayoutInflater> inflaterProvider) {
    assert inflaterProvider != null;
    this.inflaterProvider = inflaterProvider;
  }

  public static MembersInjector<DashboardDataView> create(
      Provider<LayoutInflater> inflaterProvider) {
    return new DashboardDataView_MembersInjector(inflaterProvider);
  }

  @Override
  public void injectMembers(DashboardDataView instance) {
    if (instance == null) {
      throw new NullPointerException(
            "Cannot inject members into a null reference");
    }
    instance.inflater = inflaterProvider.get();
  }
}
