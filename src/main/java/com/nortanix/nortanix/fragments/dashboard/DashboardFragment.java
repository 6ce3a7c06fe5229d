/*
 * Shows the dashboard screen: inflates the data-bound layout, gives its binding to a new
 * DashboardPresenter, and ties the presenter's event-bus registration to the fragment's resumed
 * state. The presenter only exists once onCreateView has run, so onResume and onPause check it for
 * null before calling it.
 */
package com.nortanix.nortanix.fragments.dashboard;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.DashboardBinding;

public class DashboardFragment extends com.nortanix.nortanix.fragments.DrawerFragment
{
    private DashboardPresenter presenter;

    @Override
    public View onCreateView(
            @NonNull android.view.LayoutInflater inflater,
            android.view.ViewGroup container,
            android.os.Bundle savedInstanceState)
    {
        DashboardBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_main_dashboard, container,
                false);

        View rootView = binding.getRoot();

        // A new presenter is built each time the view is created and replaces any earlier one. The
        // cast requires the host activity to be an AppCompatActivity.
        presenter = new DashboardPresenter((AppCompatActivity)getActivity(), binding);
        binding.setPresenter(presenter);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(presenter!=null)presenter.register();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(presenter!=null)presenter.unregister();
    }
}
