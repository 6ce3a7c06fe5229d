/*
 * View holder for the weekly graphs fragment. The constructor finds the refresh container and the
 * four charts by id once, and a presenter is attached afterwards through setPresenter.
 */
package com.nortanix.nortanix.databinding;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.CRChartView;
import com.nortanix.nortanix.fragments.graphs.GraphsPresenter;

/**
 * Binding of layout fragment_cr_graphs: the refresh container and the four weekly charts.
 */
public class GraphsBinding extends LayoutBinding {
    /**
     * Null when swipe_refresh is missing from the layout, as findViewById returns null.
     */
    public final SwipeRefreshLayout swipeRefresh;
    public final CRChartView stepsChart;
    public final CRChartView hrChart;
    public final CRChartView sleepChart;
    public final CRChartView wearTimeChart;
    /**
     * Not final because it is only set after construction; it stays null until setPresenter runs.
     */
    private GraphsPresenter presenter;

    public GraphsBinding(View root) {
        super(root);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        stepsChart = root.findViewById(R.id.steps_chart);
        hrChart = root.findViewById(R.id.hr_chart);
        sleepChart = root.findViewById(R.id.sleep_chart);
        wearTimeChart = root.findViewById(R.id.wear_time_chart);
    }

    public void setPresenter(GraphsPresenter presenter) {
        this.presenter = presenter;
    }
}
