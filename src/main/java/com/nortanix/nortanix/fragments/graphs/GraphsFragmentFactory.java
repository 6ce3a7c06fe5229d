/*
 * Supplies GraphsFragment instances for dependency injection. get delegates to createFragment,
 * which builds a new fragment on every call and passes it through the stored members injector.
 */
package com.nortanix.nortanix.fragments.graphs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class GraphsFragmentFactory implements Factory<GraphsFragment> {
  private static final boolean assertionsOff;
  private final MembersInjector<GraphsFragment> provider;
  
  static {
    assertionsOff = true;
  }
  
    @Override public GraphsFragment get(){return        
  
  createFragment();
  }
  
  public GraphsFragmentFactory(MembersInjector<GraphsFragment>provider)  {
    if (!assertionsOff && provider == null) {
      throw new AssertionError();
    }
    this.provider = provider;
  }
  
  public GraphsFragment createFragment() {
    return MembersInjectors.injectMembers(
        provider,
        new GraphsFragment());
  }

  /**
   * Static shortcut for the constructor, returning the factory as its Factory interface.
   */
  public static Factory<GraphsFragment> create(MembersInjector<GraphsFragment> provider) {    
    return new GraphsFragmentFactory(provider);
  }
}
