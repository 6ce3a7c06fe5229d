/*
 * Supplies DashboardFragment instances for dependency injection. get delegates to createFragment,
 * which builds a new fragment on every call and runs it through the members injector given at
 * construction before returning it.
 */
package com.nortanix.nortanix.fragments.dashboard;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class DashboardFragmentFactory implements Factory<DashboardFragment> {
      private static final boolean assertionsOff;
  private final MembersInjector<DashboardFragment> provider;
  
  static {
    assertionsOff = true;
  }
  
    @Override public DashboardFragment get(){return        
  
  createFragment();
  }
  
  public DashboardFragmentFactory(MembersInjector<DashboardFragment>provider)  {
    if (!assertionsOff && provider == null) {
      throw new AssertionError();
    }
    this.provider = provider;
  }
  
  public DashboardFragment createFragment() {
    return MembersInjectors.injectMembers(
        provider,
        new DashboardFragment());
  }

  /**
   * Static entry point with the same effect as the constructor, returning the result as its
   * Factory interface.
   */
  public static Factory<DashboardFragment> create(MembersInjector<DashboardFragment> provider) {    
    return new DashboardFragmentFactory(provider);
  }
}
