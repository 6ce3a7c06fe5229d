/*
 * A Dagger factory that builds a new WakeLockHelper on each get(), using the Context from its
 * provider. The static create method returns a new factory for that provider.
 */
package com.nortanix.nortanix.services;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class WakeLockHelper_Factory implements Factory<WakeLockHelper> {
  private final Provider<Context> contextProvider;

  public WakeLockHelper_Factory(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public WakeLockHelper get() {
    return new WakeLockHelper(contextProvider.get());
  }

  public static Factory<WakeLockHelper> create(Provider<Context> contextProvider) {
    return new WakeLockHelper_Factory(contextProvider);
  }
}
