/*
 * Dagger factory with one shared instance that builds a new SequenceDetector on every get or
 * provideInstance call.
 */
package com.nortanix.nortanix.support;

public final class SequenceDetectorFactory implements dagger.internal.Factory {
  private static final SequenceDetectorFactory INSTANCE = new SequenceDetectorFactory();

  @Override
  public Object get() {
    return provideInstance();
  }

  public SequenceDetector provideInstance() {
    return new SequenceDetector();
  }

  public static dagger.internal.Factory<SequenceDetector> create() {
    return INSTANCE;
  }
}
