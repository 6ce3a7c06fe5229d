/*
 * Dagger factory with one shared instance that builds a new WifiWatchdog per call, and with it a
 * new event-bus registration.
 */
package com.nortanix.nortanix.support;

public final class WifiWatchdogFactory implements dagger.internal.Factory {
  private static final WifiWatchdogFactory INSTANCE = new WifiWatchdogFactory();

  @Override
  public Object get() {
    return provideInstance();
  }

  public WifiWatchdog provideInstance() {
    return new WifiWatchdog();
  }

  public static dagger.internal.Factory<WifiWatchdog> create() {
    return INSTANCE;
  }
}
