package com.nortanix.nortanix.activities;

import a.a_2;

import com.nortanix.nortanix.fb_db.FbManager;

/**
 * Fills AcceptActivity.fbManager from fbManagerProvider. The assert only runs with assertions
 * enabled, so otherwise a null provider fails at injection.
 */
public final class AcceptActivityMembersInjector implements a_2<AcceptActivity> {
  private final javax.a.a_2<FbManager> fbManagerProvider;

  public AcceptActivityMembersInjector(
      javax.a.a_2<FbManager> fbManagerProvider) {
    assert fbManagerProvider != null;
    this.fbManagerProvider = fbManagerProvider;
  }

  public static a_2<AcceptActivity> create(
      javax.a.a_2<FbManager> fbManagerProvider) {
    return new AcceptActivityMembersInjector(fbManagerProvider);
  }

  @Override
  public void a(AcceptActivity instance) {
    // A null instance is rejected. fbManagerProvider.get() is called on every injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fbManager = fbManagerProvider.get();
  }
}
