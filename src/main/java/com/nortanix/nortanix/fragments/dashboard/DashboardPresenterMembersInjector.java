/*
 * Fills a DashboardPresenter's wifiWatchdog field with whatever the given provider returns.
 */
package com.nortanix.nortanix.fragments.dashboard;

import com.nortanix.nortanix.support.WifiWatchdog;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets wifiWatchdog from the provider. The field must stay non-private for this direct assignment.
 */
public final class DashboardPresenterMembersInjector implements MembersInjector<DashboardPresenter> {
  private static final boolean assertionsOff;
  private final Provider<WifiWatchdog> provider;
  
  static {
    assertionsOff = true;
  }
  
  public DashboardPresenterMembersInjector(Provider<WifiWatchdog> provider)  {
    if (!assertionsOff && provider == null) {
      throw new AssertionError();
    }
    this.provider = provider;
  }
  
  public static MembersInjector<DashboardPresenter> create(Provider<WifiWatchdog> provider) {    
    return new DashboardPresenterMembersInjector(provider);
  }

  /**
   * A null presenter fails at once with a NullPointerException. Otherwise the provider is asked on
   * every call, so whether presenters share one watchdog depends on that provider.
   */
  @Override public void injectMembers(DashboardPresenter instance) {    
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.wifiWatchdog = provider.get();
  }

  
}
