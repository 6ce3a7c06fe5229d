/*
 * Gives an EmergencyActivity its SequenceDetector and WakeLockHelper through Dagger's
 * MembersInjector interface. The two providers are held from construction and read once each per
 * injectMembers call, the sequence detector first.
 */
package com.nortanix.nortanix.activities.basic;

import dagger.MembersInjector;

import com.nortanix.nortanix.support.SequenceDetector;
import com.nortanix.nortanix.services.WakeLockHelper;

/**
 * Sets both EmergencyActivity fields. They must be filled before its keypad and charger handlers
 * run, since those call unlockSequence and wakeLock directly.
 */
public final class EmergencyActivityMembersInjector implements MembersInjector<EmergencyActivity> {
  private final javax.inject.Provider<SequenceDetector> unlockSequenceProvider;

  private final javax.inject.Provider<WakeLockHelper> wakeLockProvider;

  public EmergencyActivityMembersInjector(
      javax.inject.Provider<SequenceDetector> unlockSequenceProvider,
      javax.inject.Provider<WakeLockHelper> wakeLockProvider) {
    // These asserts are checked only when Java assertions are enabled. Without them a null
    // provider is accepted here and fails at its first get().
    assert unlockSequenceProvider != null;
    this.unlockSequenceProvider = unlockSequenceProvider;
    assert wakeLockProvider != null;
    this.wakeLockProvider = wakeLockProvider;
  }

  public static MembersInjector<EmergencyActivity> create(
      javax.inject.Provider<SequenceDetector> unlockSequenceProvider,
      javax.inject.Provider<WakeLockHelper> wakeLockProvider) {
    return new EmergencyActivityMembersInjector(unlockSequenceProvider, wakeLockProvider);
  }

  @Override
  public void injectMembers(EmergencyActivity instance) {
    // A null activity throws before either provider is consulted, so no fields are set at all.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.unlockSequence = unlockSequenceProvider.get();
    instance.wakeLock = wakeLockProvider.get();
  }
}
