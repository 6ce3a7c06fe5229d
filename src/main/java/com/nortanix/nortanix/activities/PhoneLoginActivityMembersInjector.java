/*
 * Sets the fbManager field of a PhoneLoginActivity through Dagger's MembersInjector interface;
 * create builds it from a provider, and each injectMembers call reads that provider again.
 */
package com.nortanix.nortanix.activities;

import dagger.MembersInjector;

import com.nortanix.nortanix.fb_db.FbManager;

public final class PhoneLoginActivityMembersInjector implements MembersInjector<PhoneLoginActivity> {
  private final javax.inject.Provider<FbManager> fbManagerProvider;

  public PhoneLoginActivityMembersInjector(
      javax.inject.Provider<FbManager> fbManagerProvider) {
    assert fbManagerProvider != null;
    this.fbManagerProvider = fbManagerProvider;
  }

  public static MembersInjector<PhoneLoginActivity> create(
      javax.inject.Provider<FbManager> fbManagerProvider) {
    return new PhoneLoginActivityMembersInjector(fbManagerProvider);
  }

  @Override
  public void injectMembers(PhoneLoginActivity instance) {
    if (instance == null) {
      // A null activity is rejected before the provider is touched, so no get() call is wasted on
      // it.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fbManager = fbManagerProvider.get();
  }
}
