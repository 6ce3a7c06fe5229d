/*
 * Inflates the main screen layout through data binding and creates a MainTabsController that
 * builds its tabs. The controller is also stored in the binding so layout expressions can call it.
 */
package com.nortanix.nortanix.fragments.main;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.MainFragmentBinding;

public class MainFragment extends Fragment {
    private MainTabsController tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.main_fragment, container, false);
        View view = binding.getRoot();
        // The cast requires the host activity to be an AppCompatActivity; the controller builds
        // its pager adapter from it.
        tabs = new MainTabsController((AppCompatActivity)getActivity(), binding);
        binding.setController(tabs);
        return view;
    }
}
