/*
 * View holder for the dashboard fragment. The constructor looks up each view once by id under the
 * inflated root, and the included status layout gets its own nested binding rooted at its include
 * view. Callers then use the public final fields instead of calling findViewById. DataBinderMapper
 * builds it for fragment_main_dashboard.
 */
package com.nortanix.nortanix.databinding;

import android.view.View;
import android.widget.Spinner;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.DashboardDataView;
import com.nortanix.nortanix.costumViews.FlickeringBackgroundView;
import com.nortanix.nortanix.costumViews.OfflineIndicatorView;
import com.nortanix.nortanix.fragments.dashboard.DashboardPresenter;

/**
 * Binding of layout fragment_main_dashboard: the four value views, the device spinner, the
 * offline ticker and the included status layout.
 */
public class DashboardBinding extends LayoutBinding {
    /**
     * Built from root.findViewById(R.id.status_layout), so if the include lacks that id,
     * StatusLayoutBinding's constructor calls findViewById on null and throws
     * NullPointerException.
     */
    public final StatusLayoutBinding statusLayout;
    /**
     * Each view field is null when its id is absent from the layout, since findViewById returns
     * null there.
     */
    public final OfflineIndicatorView tickerView;
    public final Spinner deviceSpinner;
    public final DashboardDataView hrView;
    public final DashboardDataView stepsView;
    public final DashboardDataView batteryView;
    public final DashboardDataView caloriesView;
    /**
     * Set after construction through setPresenter, so unlike the view fields it is not final and
     * stays null until then.
     */
    private DashboardPresenter presenter;

    public DashboardBinding(View root) {
        super(root);
        statusLayout = new StatusLayoutBinding(root.findViewById(R.id.status_layout));
        tickerView = root.findViewById(R.id.ticker_view);
        deviceSpinner = root.findViewById(R.id.device_spinner);
        hrView = root.findViewById(R.id.hr_view);
        stepsView = root.findViewById(R.id.steps_view);
        batteryView = root.findViewById(R.id.battery_view);
        caloriesView = root.findViewById(R.id.calories_view);
    }

    public void setPresenter(DashboardPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Binding of the included layout dashboard_status.
     */
    public static class StatusLayoutBinding extends LayoutBinding {
        /**
         * Looked up under the include's root rather than the fragment's, so the id only has to be
         * unique within dashboard_status.
         */
        public final FlickeringBackgroundView emergencyIndicator;

        public StatusLayoutBinding(View root) {
            super(root);
            emergencyIndicator = root.findViewById(R.id.emergency_indicator);
        }
    }
}
