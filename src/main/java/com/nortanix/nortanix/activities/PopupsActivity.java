/*
 * Shows one popup fragment, picked by the "warning_pop_up_type" extra of the launching intent,
 * over a status bar tinted with the app's blue. The fragment is added only on first creation;
 * after recreation the fragment manager restores it.
 */
package com.nortanix.nortanix.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.fragments.EnergyPopupFragment;
import com.nortanix.nortanix.fragments.FallAlertPopupFragment;
import com.nortanix.nortanix.fragments.DrawerFragment;
import com.nortanix.nortanix.config.AppInfo;

public class PopupsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty_layout);

        // The intent must carry this extra as a PopUpType; only the two listed types produce a
        // fragment.
        AppInfo.PopUpTypes.PopUpType popUpType =
                (AppInfo.PopUpTypes.PopUpType) getIntent().getExtras().get("warning_pop_up_type");

        DrawerFragment fragment = null;
        switch (popUpType){
            case ENERGY_POP_UP:
                fragment = EnergyPopupFragment.newInstance();
                break;
            case FALL_ALERT_POP_UP:
                fragment = FallAlertPopupFragment.newInstance();
                break;
        }

        // Translucent status needs API 19 (KitKat), which matches the @TargetApi on
        // setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        // The tint manager colors the area behind the translucent status bar.
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.nortanix_blue_color);

        // A recreated activity gets its popup back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, fragment, fragment.getClass().getName()).commit();
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

}
