/*
 * Base fragment that checks, once its view exists, whether the host MainActivity's drawer is open
 * at the start edge. If it is, the fragment marks itself registered and passes itself to
 * closeDrawerIfNeeded. The registered flag blocks repeat hand-offs until unregister clears it.
 */
package com.nortanix.nortanix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.view.View;

import com.nortanix.nortanix.activities.MainActivity;

public class DrawerFragment extends Fragment {

    public boolean registered = false;

    /**
     * Subclasses must call super.onViewCreated for this check to run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        registerIfDrawerOpen();
    }

    /**
     * Synchronized so two callers cannot both see registered as false and both hand this fragment
     * over. A host other than MainActivity leaves the flag untouched.
     */
    public synchronized void registerIfDrawerOpen() {
        if(registered) return;

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
                registered = true;
                mainActivity.closeDrawerIfNeeded(this);
            } else {
                unregister();
            }
        }
    }

    public void unregister() {
        registered = false;
    }
}
