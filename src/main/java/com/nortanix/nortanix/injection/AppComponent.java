/*
 * Lists the objects the injection graph can fill: each inject overload takes an instance created
 * elsewhere, such as an activity, fragment, presenter, service, receiver or view, and sets its
 * injected members. DaggerAppComponent implements every overload by handing the argument to a
 * members injector built once during its construction.
 */
package com.nortanix.nortanix.injection;

import com.nortanix.nortanix.PhoneCallStarter;
import com.nortanix.nortanix.activities.AcceptActivity;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.activities.PhoneLoginActivity;
import com.nortanix.nortanix.activities.SettingsActivity;
import com.nortanix.nortanix.activities.basic.EmergencyActivity;
import com.nortanix.nortanix.costumViews.DashboardDataView;
import com.nortanix.nortanix.fragments.dashboard.DashboardPresenter;
import com.nortanix.nortanix.fragments.graphs.GraphsPresenter;
import com.nortanix.nortanix.fragments.main.MainTabsController;
import com.nortanix.nortanix.receivers.ConnectionChangeReceiver;
import com.nortanix.nortanix.receivers.PowerConnectionReceiver;
import com.nortanix.nortanix.services.LocationService;

public interface AppComponent {

    /**
     * Java picks the overload by the argument's compile-time type, so each target class needs its
     * own method here and in DaggerAppComponent.
     */
    void inject(MainActivity activity);

    void inject(MainTabsController fragment);

    void inject(ConnectionChangeReceiver connectionChangeReceiver);

    void inject(PowerConnectionReceiver receiver);

    void inject(PhoneCallStarter phoneCallStarter);

    void inject(DashboardPresenter fragment);

    void inject(EmergencyActivity emergencyActivity);

    void inject(PhoneLoginActivity activity);

    void inject(SettingsActivity activity);

    void inject(AcceptActivity activity);

    void inject(LocationService locationService);

    void inject(GraphsPresenter fragment);

    void inject(DashboardDataView view);
}
