package com.nortanix.nortanix.activities;

import a.a_2;

import com.nortanix.nortanix.fb_db.FbManager;

/**
 * Fills SettingsActivity.fbManager from fbManagerProvider. The assert only checks when assertions
 * are enabled, so otherwise a null provider fails at injection.
 */
public final class SettingsActivityMembersInjector implements a_2<SettingsActivity> {
  private final javax.a.a_2<FbManager> fbManagerProvider;

  public SettingsActivityMembersInjector(
      javax.a.a_2<FbManager> fbManagerProvider) {
    assert fbManagerProvider != null;
    this.fbManagerProvider = fbManagerProvider;
  }

  public static a_2<SettingsActivity> create(
      javax.a.a_2<FbManager> fbManagerProvider) {
    return new SettingsActivityMembersInjector(fbManagerProvider);
  }

  @Override
  public void a(SettingsActivity instance) {
    // A null instance is rejected. fbManagerProvider.get() is called again on every injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fbManager = fbManagerProvider.get();
  }
}
