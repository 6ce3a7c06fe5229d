/*
 * Hands the graph the Context stored in the given ContextModule, throwing NullPointerException
 * with the message when that module holds null.
 */
package com.nortanix.nortanix.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final AppModule.ContextModule contextModule;

  public ContextFactory(AppModule.ContextModule contextModule) {
    // Checked only with assertions enabled; the builder's own checkNotNull already keeps a null
    // module out.
    assert contextModule != null;
    this.contextModule = contextModule;
  }

  @Override
  public Context get() {
    return provideContext();
  }

  public static Factory<Context> create(AppModule.ContextModule contextModule) {
    return new ContextFactory(contextModule);
  }

  public Context provideContext() {
    return Preconditions.checkNotNull(contextModule.getContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
