/*
 * Shows the splash image, records the app version and whether Bluetooth LE is present, and fades
 * the image in over 2000 ms. When the fade ends it asks for fine location and then storage
 * permission, one after the other, and closes if either is refused. Once both are granted it picks
 * the next screen. Any stored MAC address is checked first, then the skip-login preference, then
 * the app's own login flag with the stored user id, and last the current Firebase user.
 */
package com.nortanix.nortanix.activities;

import android.animation.Animator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.config.AppInfo;
import com.nortanix.nortanix.sensors.AnimatorEndListener;
import com.nortanix.nortanix.support.PermissionHelper;
import com.nortanix.nortanix.util.FullScreenHelper;
import com.nortanix.nortanix.util.Preferences;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Set true in onStart and false in onPause.
     */
    boolean started;
    private ImageView fullscreenContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView; Android throws if a window feature is
        // requested after content is added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_splash);
        Preferences.versionName.set(AppInfo.getVersionName());

        fullscreenContent = findViewById(R.id.fullscreen_content);
        final FullScreenHelper fullScreenHelper = FullScreenHelper.create(this, fullscreenContent, 6);
        fullScreenHelper.setup();
        fullScreenHelper.hide();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        configureDevice();

        // Navigation waits for the end of this 2000 ms fade, so the permission prompts never
        // appear before the image has fully faded in.
        YoYo.with(Techniques.FadeIn)
                .duration(2000)
                .withListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        checkLoginAndNavigate();
                    }
                })
                .playOn(fullscreenContent);
    }

    private void checkLoginAndNavigate() {
        // The storage request is nested inside the location callback, so it is only asked once
        // location is granted. Either refusal finishes the splash without saving
        // permissionsGranted.
        PermissionHelper.getInstance().requestFineLocation((locationGranted) -> {
            if (locationGranted) {
                PermissionHelper.getInstance().requestStorage((storageGranted) -> {
                    if (storageGranted) {
                        Preferences.permissionsGranted.set(true);
                        navigateAfterSplash();
                    } else {
                        finish();
                    }
                });
            } else {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        started = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    private void configureDevice() {
        // Resets lastState to -1 on every launch, before any other screen runs.
        Preferences.lastState.set(-1);
        Preferences.bleSupported.set(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    private void navigateAfterSplash() {
        // The null check must come first because equals is called on the stored value. When the
        // stored MAC matches this exact string, the toast and dialog are shown and no other screen
        // is opened.
        if (Preferences.macAddress.get() != null) {
            if (Preferences.macAddress.get().equals("020000000000")) {
                Toast.makeText(this, getString(R.string.no_mac_addrs), Toast.LENGTH_LONG).show();
                showNoMacAddressDialog();
                return;
            }
        }
        if (Preferences.skipLogin.get()) {
            MainActivity.launch(this);
            return;
        }
        // The app's loggedIn flag is checked before Firebase. If it is set, an empty or null user
        // id still sends the user to phone login.
        if (App.loggedIn) {
            if (!TextUtils.isEmpty(Preferences.userId.get())) {
                MainActivity.launch(this);
            } else {
                PhoneLoginActivity.start(this);
            }
        } else {
            navigateByFirebaseAuth();
        }
    }

    private void navigateByFirebaseAuth() {
        // A non-null getCurrentUser() goes to the main screen. Null goes to phone login.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            MainActivity.launch(this);
        } else {
            PhoneLoginActivity.start(this);
        }
    }

    private void showNoMacAddressDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(getString(R.string.alert));
        dlg.setMessage(getString(R.string.no_mac_addrs));
        dlg.show();
        // Closing the dialog calls onBackPressed, which by default finishes the splash. The
        // listener is set after show, but it still catches the later dismissal.
        dlg.setOnDismissListener((d) -> onBackPressed());
    }
}
