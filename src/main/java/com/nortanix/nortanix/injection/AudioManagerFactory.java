/*
 * Supplies the AudioManager by asking ServiceModule with the Context from contextProvider, and
 * turns a null result into a NullPointerException carrying the given message.
 */
package com.nortanix.nortanix.injection;

import android.content.Context;
import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AudioManagerFactory implements Factory<AudioManager> {
  private final ServiceModule serviceModule;

  private final Provider<Context> contextProvider;

  public AudioManagerFactory(ServiceModule serviceModule, Provider<Context> contextProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null argument is stored
    // and fails later, on get.
    assert serviceModule != null;
    this.serviceModule = serviceModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioManager get() {
    // Each call repeats the lookup; DaggerAppComponent wraps this factory in DoubleCheck so the
    // lookup happens once.
    return provideAudioManager();
  }

  public static Factory<AudioManager> create(
      ServiceModule serviceModule, Provider<Context> contextProvider) {
    return new AudioManagerFactory(serviceModule, contextProvider);
  }

  public AudioManager provideAudioManager() {
    return Preconditions.checkNotNull(serviceModule.provideAudioManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
