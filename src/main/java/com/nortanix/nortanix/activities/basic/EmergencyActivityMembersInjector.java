package com.nortanix.nortanix.activities.basic;

import dagger.MembersInjector;

import com.nortanix.nortanix.support.SequenceDetector;
import com.nortanix.nortanix.services.WakeLockHelper;

/**
 * Sets both EmergencyActivity fields. They must be filled before its keypad and charger handlers
 * run, since those call keypadProvider and serviceProvider directly.
 */
public final class EmergencyActivityMembersInjector implements MembersInjector<EmergencyActivity> {
  private final javax.inject.Provider<SequenceDetector> keypadProvider;

  private final javax.inject.Provider<WakeLockHelper> serviceProvider;

  public EmergencyActivityMembersInjector(
      javax.inject.Provider<SequenceDetector> keypadProvider,
      javax.inject.Provider<WakeLockHelper> serviceProvider) {
    // Asserts check only when assertions are enabled. Otherwise a null provider fails at
    // injection.
    assert keypadProvider != null;
    this.keypadProvider = keypadProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
  }

  public static MembersInjector<EmergencyActivity> create(
      javax.inject.Provider<SequenceDetector> keypadProvider,
      javax.inject.Provider<WakeLockHelper> serviceProvider) {
    return new EmergencyActivityMembersInjector(keypadProvider, serviceProvider);
  }

  @Override
  public void injectMembers(EmergencyActivity instance) {
    // A null instance is rejected. Both providers' get() are called on every injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keypadProvider = keypadProvider.get();
    instance.serviceProvider = serviceProvider.get();
  }
}
