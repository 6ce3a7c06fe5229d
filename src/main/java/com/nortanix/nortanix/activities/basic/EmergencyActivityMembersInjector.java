package com.nortanix.nortanix.activities.basic;

import a.a_2;

import com.nortanix.nortanix.support.SequenceDetector;
import com.nortanix.nortanix.services.WakeLockHelper;

/**
 * Sets both EmergencyActivity fields. They must be filled before its keypad and charger handlers
 * run, since those call keypadProvider and serviceProvider directly.
 */
public final class EmergencyActivityMembersInjector implements a_2<EmergencyActivity> {
  private final javax.a.a_2<SequenceDetector> keypadProvider;

  private final javax.a.a_2<WakeLockHelper> serviceProvider;

  public EmergencyActivityMembersInjector(
      javax.a.a_2<SequenceDetector> keypadProvider,
      javax.a.a_2<WakeLockHelper> serviceProvider) {
    // Asserts check only when assertions are enabled. Otherwise a null provider fails at
    // injection.
    assert keypadProvider != null;
    this.keypadProvider = keypadProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
  }

  public static a_2<EmergencyActivity> create(
      javax.a.a_2<SequenceDetector> keypadProvider,
      javax.a.a_2<WakeLockHelper> serviceProvider) {
    return new EmergencyActivityMembersInjector(keypadProvider, serviceProvider);
  }

  @Override
  public void a(EmergencyActivity instance) {
    // A null instance is rejected. Both providers' get() are called on every injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keypadProvider = keypadProvider.get();
    instance.serviceProvider = serviceProvider.get();
  }
}
