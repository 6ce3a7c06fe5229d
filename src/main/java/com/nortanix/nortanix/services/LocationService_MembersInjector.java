/*
 * A Dagger members injector for LocationService. It keeps providers for WifiWatchdog and
 * FbCareReceiver. injectMembers asks each provider for a value and assigns it to the service's
 * package-private deviceRepository and fbCareReceiver fields.
 */
package com.nortanix.nortanix.services;

import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.support.WifiWatchdog;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class LocationService_MembersInjector implements MembersInjector<LocationService> {
  private final Provider<WifiWatchdog> deviceRepositoryProvider;
  private final Provider<FbCareReceiver> fbCareReceiverProvider;

  public LocationService_MembersInjector(
      Provider<WifiWatchdog> deviceRepositoryProvider,
      Provider<FbCareReceiver> fbCareReceiverProvider) {
    // These asserts run only when the JVM has assertions enabled.
    assert deviceRepositoryProvider != null;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    assert fbCareReceiverProvider != null;
    this.fbCareReceiverProvider = fbCareReceiverProvider;
  }

  public static MembersInjector<LocationService> create(
      Provider<WifiWatchdog> deviceRepositoryProvider,
      Provider<FbCareReceiver> fbCareReceiverProvider) {
    return new LocationService_MembersInjector(deviceRepositoryProvider, fbCareReceiverProvider);
  }

  @Override
  public void injectMembers(LocationService instance) {
    // A null target fails fast instead of failing on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.deviceRepository = deviceRepositoryProvider.get();
    instance.fbCareReceiver = fbCareReceiverProvider.get();
  }
}
