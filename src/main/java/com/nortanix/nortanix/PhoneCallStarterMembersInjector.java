/*
 * Dagger members injector for PhoneCallStarter: it fills the package-private fbTasker and
 * audioManager fields, calling get() on each provider at every injection.
 */
package com.nortanix.nortanix;

import android.media.AudioManager;

import com.nortanix.nortanix.fb_db.Tasks.FBTasker;

public final class PhoneCallStarterMembersInjector implements dagger.MembersInjector<PhoneCallStarter> {
  private final javax.inject.Provider<FBTasker> fbTaskerProvider;

  private final javax.inject.Provider<AudioManager> audioManagerProvider;

  public PhoneCallStarterMembersInjector(
      javax.inject.Provider<FBTasker> fbTaskerProvider,
      javax.inject.Provider<AudioManager> audioManagerProvider) {
    // Asserts run only when assertions are enabled; otherwise null providers are accepted here.
    assert fbTaskerProvider != null;
    this.fbTaskerProvider = fbTaskerProvider;
    assert audioManagerProvider != null;
    this.audioManagerProvider = audioManagerProvider;
  }

  public static dagger.MembersInjector<PhoneCallStarter> create(
      javax.inject.Provider<FBTasker> fbTaskerProvider,
      javax.inject.Provider<AudioManager> audioManagerProvider) {
    return new PhoneCallStarterMembersInjector(fbTaskerProvider, audioManagerProvider);
  }

  @Override
  public void injectMembers(PhoneCallStarter instance) {
    // A null target fails with NullPointerException before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fbTasker = fbTaskerProvider.get();
    instance.audioManager = audioManagerProvider.get();
  }
}
