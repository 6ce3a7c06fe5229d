package android.databinding;

import android.view.View;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.DashboardBinding;
import com.nortanix.nortanix.databinding.DashboardDataViewBinding;
import com.nortanix.nortanix.databinding.GraphsBinding;
import com.nortanix.nortanix.databinding.MainFragmentBinding;
import com.nortanix.nortanix.databinding.PhoneAuthBinding;

/**
 * The mapper that the data binding compiler generates into the app, written by hand: the data
 * binding library's DataBindingUtil asks it for the binding of each data-bound layout.
 * Layouts without a binding give null.
 */
class DataBinderMapper {
    /** The app's minSdkVersion, which the library's ViewDataBinding reads. */
    static final int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent component, View root, int layoutId) {
        if (layoutId == R.layout.activity_phone_auth) return new PhoneAuthBinding(root);
        if (layoutId == R.layout.fragment_main_dashboard) return new DashboardBinding(root);
        if (layoutId == R.layout.fragment_cr_graphs) return new GraphsBinding(root);
        if (layoutId == R.layout.main_fragment) return new MainFragmentBinding(root);
        if (layoutId == R.layout.dashboard_data_view) return new DashboardDataViewBinding(root);
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent component, View[] roots, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        return 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
