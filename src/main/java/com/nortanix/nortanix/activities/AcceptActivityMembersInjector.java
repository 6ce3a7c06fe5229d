/*
 * Fills the fbManager field of an AcceptActivity through Dagger's MembersInjector interface,
 * taking a new get() from the held provider on every injectMembers call.
 */
package com.nortanix.nortanix.activities;

import dagger.MembersInjector;

import com.nortanix.nortanix.fb_db.FbManager;

public final class AcceptActivityMembersInjector implements MembersInjector<AcceptActivity> {
  private final javax.inject.Provider<FbManager> fbManagerProvider;

  public AcceptActivityMembersInjector(
      javax.inject.Provider<FbManager> fbManagerProvider) {
    // Java asserts run only with assertions enabled; without them a null provider is stored and
    // fails at the first get().
    assert fbManagerProvider != null;
    this.fbManagerProvider = fbManagerProvider;
  }

  public static MembersInjector<AcceptActivity> create(
      javax.inject.Provider<FbManager> fbManagerProvider) {
    return new AcceptActivityMembersInjector(fbManagerProvider);
  }

  @Override
  public void injectMembers(AcceptActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fbManager = fbManagerProvider.get();
  }
}
