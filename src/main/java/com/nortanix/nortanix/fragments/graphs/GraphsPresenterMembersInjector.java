/*
 * Sets a GraphsPresenter's loader field from the given provider.
 */
package com.nortanix.nortanix.fragments.graphs;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class GraphsPresenterMembersInjector implements MembersInjector<GraphsPresenter> {
  private static final boolean assertionsOff;
  private final Provider<WeeklySummaryLoader> provider;
  
  static {
    assertionsOff = true;
  }
  
  public GraphsPresenterMembersInjector(Provider<WeeklySummaryLoader> provider)  {
    if (!assertionsOff && provider == null) {
      throw new AssertionError();
    }
    this.provider = provider;
  }
  
  public static MembersInjector<GraphsPresenter> create(Provider<WeeklySummaryLoader> provider) {    
    return new GraphsPresenterMembersInjector(provider);
  }

  /**
   * A null presenter is rejected with a NullPointerException. Each call takes a fresh value from
   * the provider, so the presenter gets whatever loader the provider yields at injection time.
   */
  @Override public void injectMembers(GraphsPresenter instance) {    
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.loader = provider.get();
  }

  
}
