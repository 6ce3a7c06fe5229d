/*
 * Supplies the LayoutInflater from ServiceModule using the Context from contextProvider, rejecting
 * a null result with a NullPointerException that carries the given message.
 */
package com.nortanix.nortanix.injection;

import android.content.Context;
import android.view.LayoutInflater;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LayoutInflaterFactory implements Factory<LayoutInflater> {
  private final ServiceModule serviceModule;

  private final Provider<Context> contextProvider;

  public LayoutInflaterFactory(ServiceModule serviceModule, Provider<Context> contextProvider) {
    // Assertions are off unless enabled at run time, so a null here may only surface when get is
    // first called.
    assert serviceModule != null;
    this.serviceModule = serviceModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public LayoutInflater get() {
    // No caching here: each call repeats the lookup, and DaggerAppComponent wraps the factory in
    // DoubleCheck to keep one inflater.
    return provideLayoutInflater();
  }

  public static Factory<LayoutInflater> create(
      ServiceModule serviceModule, Provider<Context> contextProvider) {
    return new LayoutInflaterFactory(serviceModule, contextProvider);
  }

  public LayoutInflater provideLayoutInflater() {
    return Preconditions.checkNotNull(serviceModule.provideLayoutInflater(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
