/*
 * Shows the weekly graphs screen by inflating its data-bound layout and attaching a new
 * GraphsPresenter, whose constructor starts loading the summary right away.
 */
package com.nortanix.nortanix.fragments.graphs;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.GraphsBinding;

public class GraphsFragment extends Fragment {
    private GraphsBinding binding;
    private GraphsPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_cr_graphs, container,
                false);
        View rootView = binding.getRoot();
        // A presenter is made each time the view is created, so every recreated view triggers a
        // fresh summary load.
        presenter = new GraphsPresenter(binding, getActivity());
        binding.setPresenter(presenter);
        return rootView;
    }
}
