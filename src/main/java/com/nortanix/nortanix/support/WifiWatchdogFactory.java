package com.nortanix.nortanix.support;

/**
 * Shared stateless factory; each get() builds a new WifiWatchdog.
 */
public final class WifiWatchdogFactory implements a.a.b_2 {
  private static final WifiWatchdogFactory INSTANCE = new WifiWatchdogFactory();

  @Override
  public Object get() {
    return provideInstance();
  }

  public WifiWatchdog provideInstance() {
    return new WifiWatchdog();
  }

  public static a.a.b_2<WifiWatchdog> create() {
    return INSTANCE;
  }
}
