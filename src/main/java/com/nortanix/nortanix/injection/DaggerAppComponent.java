/*
 * Builds the object graph behind AppComponent: the Builder collects the ContextModule and a
 * ServiceModule, the constructor runs initialize once, and initialize wires every provider and
 * members injector in dependency order. Most providers are wrapped in DoubleCheck, which creates
 * the object on the first get and returns that same instance afterwards, so one component holds a
 * single Context, FbManager, FbCareReceiver and so on. Each inject method then passes its argument
 * to the matching members injector created with these providers. A typical setup is
 * builder().contextModule(new AppModule.ContextModule(context)).build().
 */
package com.nortanix.nortanix.injection;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;

import com.nortanix.nortanix.PhoneCallStarter;
import com.nortanix.nortanix.PhoneCallStarterMembersInjector;
import com.nortanix.nortanix.activities.AcceptActivity;
import com.nortanix.nortanix.activities.AcceptActivityMembersInjector;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.activities.PhoneLoginActivity;
import com.nortanix.nortanix.activities.PhoneLoginActivityMembersInjector;
import com.nortanix.nortanix.activities.SettingsActivity;
import com.nortanix.nortanix.activities.SettingsActivityMembersInjector;
import com.nortanix.nortanix.activities.basic.EmergencyActivity;
import com.nortanix.nortanix.activities.basic.EmergencyActivityMembersInjector;
import com.nortanix.nortanix.costumViews.DashboardDataView;
import com.nortanix.nortanix.costumViews.DashboardDataView_MembersInjector;
import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;
import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver_Factory;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver_Factory;
import com.nortanix.nortanix.fb_db.FbContacts.FbContacts;
import com.nortanix.nortanix.fb_db.FbContacts.FbContacts_Factory;
import com.nortanix.nortanix.fb_db.FbManager;
import com.nortanix.nortanix.fb_db.FbManager_Factory;
import com.nortanix.nortanix.fb_db.Tasks.FBTasker;
import com.nortanix.nortanix.fb_db.Tasks.FBTasker_Factory;
import com.nortanix.nortanix.fb_db.Tasks.GetMyCRsTask;
import com.nortanix.nortanix.fb_db.Tasks.GetMyCRsTask_Factory;
import com.nortanix.nortanix.fb_db.Tasks.GetProfilesTask_Factory;
import com.nortanix.nortanix.fragments.dashboard.DashboardFragment;
import com.nortanix.nortanix.fragments.dashboard.DashboardFragmentFactory;
import com.nortanix.nortanix.fragments.dashboard.DashboardPresenter;
import com.nortanix.nortanix.fragments.dashboard.DashboardPresenterMembersInjector;
import com.nortanix.nortanix.fragments.graphs.GraphsFragment;
import com.nortanix.nortanix.fragments.graphs.GraphsFragmentFactory;
import com.nortanix.nortanix.fragments.graphs.GraphsPresenter;
import com.nortanix.nortanix.fragments.graphs.GraphsPresenterMembersInjector;
import com.nortanix.nortanix.fragments.graphs.WeeklySummaryLoader;
import com.nortanix.nortanix.fragments.graphs.WeeklySummaryLoaderFactory;
import com.nortanix.nortanix.fragments.main.MainTabsController;
import com.nortanix.nortanix.fragments.main.MainTabsControllerMembersInjector;
import com.nortanix.nortanix.receivers.ConnectionChangeReceiver;
import com.nortanix.nortanix.receivers.ConnectionChangeReceiverInjector;
import com.nortanix.nortanix.receivers.PowerConnectionReceiver;
import com.nortanix.nortanix.services.LocationService;
import com.nortanix.nortanix.services.LocationService_MembersInjector;
import com.nortanix.nortanix.services.WakeLockHelper;
import com.nortanix.nortanix.services.WakeLockHelper_Factory;
import com.nortanix.nortanix.support.SequenceDetector;
import com.nortanix.nortanix.support.SequenceDetectorFactory;
import com.nortanix.nortanix.support.WifiWatchdog;
import com.nortanix.nortanix.support.WifiWatchdogFactory;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Object graph behind AppComponent.
 */
@SuppressWarnings("all")
public final class DaggerAppComponent implements AppComponent {
  /**
   * Each field is assigned once, in initialize, and not touched again afterwards.
   */
  private Provider<SequenceDetector> sequenceDetectorProvider;

  private Provider<Context> contextProvider;

  private Provider<WakeLockHelper> wakeLockHelperProvider;

  /**
   * Members injectors apply field injection to objects created outside the graph; each inject
   * method below uses one of these.
   */
  private MembersInjector<EmergencyActivity> emergencyActivityMembersInjector;

  private Provider<WifiWatchdog> wifiWatchdogProvider;

  private MembersInjector<DashboardPresenter> dashboardPresenterMembersInjector;

  /**
   * One cached FbCareReceiver is shared by LocationService and ConnectionChangeReceiver injection,
   * by FbManager and by GetMyCRsTask, so all of them see the same instance within this component.
   */
  private Provider<FbCareReceiver> fbCareReceiverProvider;

  private MembersInjector<LocationService> locationServiceMembersInjector;

  private Provider<FbCaregiver> fbCaregiverProvider;

  private Provider<FbContacts> fbContactsProvider;

  private Provider<FbManager> fbManagerProvider;

  private MembersInjector<PhoneLoginActivity> phoneLoginActivityMembersInjector;

  private MembersInjector<SettingsActivity> settingsActivityMembersInjector;

  private MembersInjector<AcceptActivity> acceptActivityMembersInjector;

  /**
   * Not wrapped in DoubleCheck, unlike graphsFragmentProvider, so each get goes straight to
   * DashboardFragmentFactory with no caching.
   */
  private Provider<DashboardFragment> dashboardFragmentProvider;

  private Provider<GraphsFragment> graphsFragmentProvider;

  private MembersInjector<MainTabsController> mainTabsControllerMembersInjector;

  private MembersInjector<ConnectionChangeReceiver> connectionChangeReceiverMembersInjector;

  private Provider<GetMyCRsTask> getMyCRsTaskProvider;

  private Provider getProfilesTaskProvider;

  private Provider<FBTasker> fbTaskerProvider;

  private Provider<AudioManager> audioManagerProvider;

  private MembersInjector<PhoneCallStarter> phoneCallStarterMembersInjector;

  private Provider<WeeklySummaryLoader> weeklySummaryLoaderProvider;

  private MembersInjector<GraphsPresenter> graphsPresenterMembersInjector;

  private Provider<LayoutInflater> layoutInflaterProvider;

  private MembersInjector<DashboardDataView> dashboardDataViewMembersInjector;

  /**
   * Private, so the only way in is Builder.build, which has already checked contextModule and
   * filled in serviceModule.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each create call receives the provider object a field holds at that moment, so
   * a provider must be assigned above every line that passes it on; moved below, the dependent
   * factory would get null.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // DoubleCheck.provider wraps the factory so that the first get builds the object and every
    // later get returns that same one, with locking so concurrent first calls still produce a
    // single instance.
    this.sequenceDetectorProvider = DoubleCheck.provider(SequenceDetectorFactory.create());

    // builder.contextModule is non-null here because build rejects a missing one; the cached
    // provider makes every consumer share that one Context.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.contextModule));

    // WakeLockHelper takes the cached Context, so contextProvider must be assigned above this
    // line.
    this.wakeLockHelperProvider = DoubleCheck.provider(WakeLockHelper_Factory.create(contextProvider));

    // EmergencyActivity injection draws on the cached SequenceDetector and WakeLockHelper, so
    // every EmergencyActivity injected by this component is given those same two objects.
    this.emergencyActivityMembersInjector =
        EmergencyActivityMembersInjector.create(sequenceDetectorProvider, wakeLockHelperProvider);

    this.wifiWatchdogProvider = DoubleCheck.provider(WifiWatchdogFactory.create());

    // WifiWatchdog is cached once and handed to both DashboardPresenter and LocationService
    // injection.
    this.dashboardPresenterMembersInjector =
        DashboardPresenterMembersInjector.create(wifiWatchdogProvider);

    // MembersInjectors.noOp() is an injector whose injectMembers does nothing; the same pattern is
    // used for FbCaregiver, FbContacts and both fragment factories.
    this.fbCareReceiverProvider =
        DoubleCheck.provider(
            FbCareReceiver_Factory.create(
                MembersInjectors.<FbCareReceiver>noOp()));

    this.locationServiceMembersInjector =
        LocationService_MembersInjector.create(wifiWatchdogProvider, fbCareReceiverProvider);

    this.fbCaregiverProvider =
        DoubleCheck.provider(
            FbCaregiver_Factory.create(MembersInjectors.<FbCaregiver>noOp()));

    this.fbContactsProvider =
        DoubleCheck.provider(
            FbContacts_Factory.create(MembersInjectors.<FbContacts>noOp()));

    // FbManager depends on the three cached Fb providers above, so all three must be assigned
    // before this line.
    this.fbManagerProvider =
        DoubleCheck.provider(
            FbManager_Factory.create(
                fbCareReceiverProvider, fbCaregiverProvider, fbContactsProvider));

    this.phoneLoginActivityMembersInjector =
        PhoneLoginActivityMembersInjector.create(fbManagerProvider);

    this.settingsActivityMembersInjector =
        SettingsActivityMembersInjector.create(fbManagerProvider);

    this.acceptActivityMembersInjector =
        AcceptActivityMembersInjector.create(fbManagerProvider);

    this.dashboardFragmentProvider =
        DashboardFragmentFactory.create(
            MembersInjectors.<DashboardFragment>noOp());

    this.graphsFragmentProvider =
        DoubleCheck.provider(
            GraphsFragmentFactory.create(
                MembersInjectors.<GraphsFragment>noOp()));

    // MainTabsController gets one uncached provider of DashboardFragments and one that returns the
    // single cached GraphsFragment.
    this.mainTabsControllerMembersInjector =
        MainTabsControllerMembersInjector.create(dashboardFragmentProvider, graphsFragmentProvider);

    this.connectionChangeReceiverMembersInjector =
        ConnectionChangeReceiverInjector.create(fbCareReceiverProvider);

    // GetMyCRsTask and the profiles task are plain factories, so each get asks them anew; only the
    // FBTasker built from them is cached.
    this.getMyCRsTaskProvider = GetMyCRsTask_Factory.create(fbCareReceiverProvider);

    this.getProfilesTaskProvider = GetProfilesTask_Factory.create(fbCaregiverProvider);

    this.fbTaskerProvider =
        DoubleCheck.provider(FBTasker_Factory.create(getMyCRsTaskProvider, getProfilesTaskProvider));

    // AudioManager and LayoutInflater lookups both go through this one ServiceModule instance and
    // the cached Context.
    this.audioManagerProvider =
        DoubleCheck.provider(AudioManagerFactory.create(builder.serviceModule, contextProvider));

    // PhoneCallStarter receives the cached FBTasker and AudioManager, so this line must follow
    // both assignments above.
    this.phoneCallStarterMembersInjector =
        PhoneCallStarterMembersInjector.create(fbTaskerProvider, audioManagerProvider);

    // WeeklySummaryLoaderFactory takes no earlier providers, so this line does not depend on its
    // position in the sequence. Not cached: each GraphsPresenter gets its own loader and callback.
    this.weeklySummaryLoaderProvider = WeeklySummaryLoaderFactory.create();

    this.graphsPresenterMembersInjector =
        GraphsPresenterMembersInjector.create(weeklySummaryLoaderProvider);

    // Built and cached the same way as audioManagerProvider.
    this.layoutInflaterProvider =
        DoubleCheck.provider(LayoutInflaterFactory.create(builder.serviceModule, contextProvider));

    this.dashboardDataViewMembersInjector =
        DashboardDataView_MembersInjector.create(layoutInflaterProvider);
  }

  /**
   * Each inject method forwards to an injector built in initialize; since the component is only
   * reachable after its constructor returns, every injector is already in place when these are
   * called.
   */
  @Override
  public void inject(LocationService locationService) {
    locationServiceMembersInjector.injectMembers(locationService);
  }

  @Override
  public void inject(AcceptActivity acceptActivity) {
    acceptActivityMembersInjector.injectMembers(acceptActivity);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    // MainActivity has no injected members
    MembersInjectors.<MainActivity>noOp().injectMembers(mainActivity);
  }

  @Override
  public void inject(MainTabsController fragment) {
    mainTabsControllerMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ConnectionChangeReceiver connectionChangeReceiver) {
    connectionChangeReceiverMembersInjector.injectMembers(connectionChangeReceiver);
  }

  @Override
  public void inject(PowerConnectionReceiver powerConnectionReceiver) {
    // PowerConnectionReceiver has no injected members
    MembersInjectors.<PowerConnectionReceiver>noOp().injectMembers(powerConnectionReceiver);
  }

  @Override
  public void inject(PhoneCallStarter phoneCallStarter) {
    phoneCallStarterMembersInjector.injectMembers(phoneCallStarter);
  }

  @Override
  public void inject(DashboardPresenter fragment) {
    dashboardPresenterMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(EmergencyActivity emergencyActivity) {
    emergencyActivityMembersInjector.injectMembers(emergencyActivity);
  }

  @Override
  public void inject(PhoneLoginActivity activity) {
    phoneLoginActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SettingsActivity activity) {
    settingsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GraphsPresenter fragment) {
    graphsPresenterMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(DashboardDataView view) {
    dashboardDataViewMembersInjector.injectMembers(view);
  }

  /**
   * Reached only through DaggerAppComponent.builder(), since its constructor is private; only
   * contextModule can be set from outside.
   */
  public static final class Builder {
    private AppModule.ContextModule contextModule;

    private ServiceModule serviceModule;

    private Builder() {}

    public AppComponent build() {
      // A missing ContextModule fails here with IllegalStateException naming the class, before any
      // provider is wired.
      if (contextModule == null) {
        throw new IllegalStateException(AppModule.ContextModule.class.getCanonicalName() + " must be set");
      }
      // With no setter for serviceModule, this default is what every component gets.
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder contextModule(AppModule.ContextModule contextModule) {
      // checkNotNull throws NullPointerException at once for a null module, so the failure points
      // at the caller rather than at build.
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }
  }
}
