/*
 * Holds the views of one dashboard tile, looked up once by id from the inflated root. The static
 * inflate routes through DataBindingUtil, which asks DataBinderMapper for this layout and gets
 * this class back.
 */
package com.nortanix.nortanix.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.OTextView;

/**
 * Binding of layout dashboard_data_view, the content of each DashboardDataView.
 */
public class DashboardDataViewBinding extends LayoutBinding {
    public final LinearLayout container;
    public final ImageView dashboardIcon;
    public final TextView title;
    /**
     * Typed as OTextView, so the layout's value view must be that class or the assignment throws
     * ClassCastException.
     */
    public final OTextView value;
    public final TextView label;

    public DashboardDataViewBinding(View root) {
        super(root);
        container = root.findViewById(R.id.container);
        dashboardIcon = root.findViewById(R.id.dashboard_icon);
        title = root.findViewById(R.id.title);
        value = root.findViewById(R.id.value);
        label = root.findViewById(R.id.label);
    }

    /**
     * DataBindingUtil maps dashboard_data_view to a new DashboardDataViewBinding through
     * DataBinderMapper; attachToParent behaves as in LayoutInflater.inflate.
     */
    public static DashboardDataViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.dashboard_data_view, parent, attachToParent);
    }
}
