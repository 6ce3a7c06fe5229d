/*
 * Implements Dagger's MembersInjector for ConnectionChangeReceiver. create wraps a Provider of
 * FbCareReceiver, and injectMembers copies a value from it into the receiver's careReceiver field.
 */
package com.nortanix.nortanix.receivers;

import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;

public final class ConnectionChangeReceiverInjector implements dagger.MembersInjector<ConnectionChangeReceiver> {
  private static final boolean assertionsOff;
  private final javax.inject.Provider<FbCareReceiver> fbCareReceiverProvider;

  static {
    // Because this is always true, the constructor's condition is never met, and the provider is
    // stored without a null check.
    assertionsOff = true;
  }

  public ConnectionChangeReceiverInjector(javax.inject.Provider<FbCareReceiver> fbCareReceiverProvider) {
    if (!assertionsOff && fbCareReceiverProvider == null) {
      throw new AssertionError();
    }
    this.fbCareReceiverProvider = fbCareReceiverProvider;
  }

  public static dagger.MembersInjector<ConnectionChangeReceiver> create(
      javax.inject.Provider<FbCareReceiver> fbCareReceiverProvider) {
    return new ConnectionChangeReceiverInjector(fbCareReceiverProvider);
  }

  @Override
  public void injectMembers(ConnectionChangeReceiver receiver) {
    if (receiver == null) {
      // The receiver is checked before the provider is touched.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() on every injection, so whether the same FbCareReceiver is returned each time
    // depends on the provider.
    receiver.careReceiver = fbCareReceiverProvider.get();
  }
}
