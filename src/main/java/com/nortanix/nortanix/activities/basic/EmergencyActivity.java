/*
 * Kiosk screen with a help button, a hidden unlock keypad and an emergency countdown. Pressing
 * help locks kiosk mode and, after a confirm dialog, stores an emergency start time, sends an
 * alert and plays an alarm. Charger events from the event bus switch between lock and unlock
 * screen, acquire or release the wake lock, and enable or disable help. Emergency readings and the
 * stored emergency time drive CountdownHandler, whose onFinished clears the emergency. Entering
 * the correct tag sequence on the four digit views leaves kiosk mode.
 */
package com.nortanix.nortanix.activities.basic;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.FlickeringBackgroundView;
import com.nortanix.nortanix.costumViews.OfflineIndicatorView;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Flag;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.sensors.AnimatorEndListener;
import com.nortanix.nortanix.services.WakeLockHelper;
import com.nortanix.nortanix.sound.SoundPlayer;
import com.nortanix.nortanix.support.EmergencyAlerter;
import com.nortanix.nortanix.support.SequenceDetector;
import com.nortanix.nortanix.timing.CountdownHandler;
import com.nortanix.nortanix.timing.CountdownListener;
import com.nortanix.nortanix.util.FullScreenHelper;
import com.nortanix.nortanix.util.Preferences;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class EmergencyActivity extends BaseKioskActivity implements View.OnClickListener, CountdownListener {
    /**
     * How long the dashboard stays fully visible before its 1000 ms fade-out starts.
     */
    private static long DASHBOARD_SHOWN_MS = 15000;
    /**
     * Package-private so EmergencyActivityMembersInjector can set it during onCreate.
     */
    SequenceDetector unlockSequence;
    WakeLockHelper wakeLock;
    private TextView counterText;
    private TextView chargerMessage;
    private OfflineIndicatorView offlineIndicator;
    private ViewGroup batteryLevelLayout;
    private ViewGroup overlayView;
    private ImageView helpButton;
    private ViewGroup dashboardFrame;
    private ImageView lockIcon;
    private CountdownHandler countdown;
    private FlickeringBackgroundView alertContainer;
    private FullScreenHelper fullScreenHelper;
    private boolean dashboardShowing;
    private ImageView logoIcon;

    public static void start(Context context) {
        context.startActivity(new Intent(context, EmergencyActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_emergency);
        // Injection must come before bindViews, because the click and charger handlers use
        // unlockSequence and wakeLock.
        App.getStaticAppComponent().inject(this);

        // The listener is set before bindViews and updateLockState, because updateLockState may
        // start the countdown at once.
        countdown = new CountdownHandler();
        countdown.setListener(this);

        // Must exist before bindViews, since updateLockState calls show or hide on it.
        fullScreenHelper = FullScreenHelper.create(this, findViewById(R.id.root), 6);
        fullScreenHelper.setup();

        bindViews();
        updateLockState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events reach this screen only
        // while it is in the foreground.
        App.getInstance().getEventBus().register(this);

        Preferences.launchEmergency.set(false);
        // Applies the current charging state at once, without waiting for the next charger event.
        onChargerChanged(new Flag(App.getInstance().isCharging()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen outside kiosk mode drops any running emergency. In kiosk mode the
        // stored emergency survives.
        if (!kioskModeHelper.isKioskMode()) {
            kioskModeHelper.clearEmergency();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getInstance().getEventBus().unregister(this);
    }

    private void bindViews() {
        counterText = findViewById(R.id.tx_counter);
        chargerMessage = findViewById(R.id.charger_msg);
        batteryLevelLayout = findViewById(R.id.battery_level);
        helpButton = findViewById(R.id.helpMe);
        lockIcon = findViewById(R.id.lock);
        overlayView = findViewById(R.id.overlayView);
        alertContainer = findViewById(R.id.alert_container);
        offlineIndicator = findViewById(R.id.offline_indicator);
        dashboardFrame = findViewById(R.id.dashboard_frame);
        logoIcon = findViewById(R.id.owlytics_icon);

        // The four digit views share onClick, which feeds each view's tag to the unlock sequence.
        findViewById(R.id.zero).setOnClickListener(this);
        findViewById(R.id.one).setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);

        logoIcon.setOnClickListener(view -> {
            showLockedMessage();
            // dashboardShowing stops repeated taps from restarting the animations. It resets after
            // the 15 s delay plus the 1000 ms fade-out, about 16 s in all.
            if (!dashboardShowing) {
                dashboardShowing = true;
                dashboardFrame.setVisibility(ViewGroup.VISIBLE);
                YoYo.with(Techniques.ZoomOut).duration(1000).playOn(logoIcon);
                YoYo.with(Techniques.FadeIn).duration(1000).playOn(dashboardFrame);
                YoYo.with(Techniques.FadeOut)
                        .delay(DASHBOARD_SHOWN_MS)
                        .onEnd(animator -> {
                            YoYo.with(Techniques.ZoomIn).duration(500).playOn(logoIcon);
                            dashboardFrame.setVisibility(ViewGroup.GONE);
                            dashboardShowing = false;
                        })
                        .duration(1000)
                        .playOn(dashboardFrame);
            }
        });

        lockIcon.setOnClickListener(view -> showLockedMessage());

        helpButton.setOnClickListener(view -> {
            // Kiosk mode is locked as soon as help is pressed, even if the dialog is then declined
            // or times out.
            lockKiosk();

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only Yes triggers the emergency. No simply closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        triggerEmergency();
                    }
                }
            };

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.are_you_sure_alert)
                    .setPositiveButton(R.string.are_you_sure_alert_yes, listener)
                    .setNegativeButton(R.string.are_you_sure_alert_no, listener)
                    .create();

            Window window = alert.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            // The dialog sits at the top of the screen, and clearing FLAG_DIM_BEHIND leaves the
            // screen behind it undimmed.
            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            // Not cancelable, so it closes only through its two buttons or the timeout below.
            alert.setCancelable(false);
            alert.show();

            // The message and button views exist only after show, so the 30-unit text sizes must
            // be set at this point.
            TextView messageText = alert.findViewById(android.R.id.message);
            messageText.setTextSize(30);
            TextView yesButton = alert.findViewById(android.R.id.button1);
            yesButton.setTextSize(30);
            TextView noButton = alert.findViewById(android.R.id.button2);
            noButton.setTextSize(30);

            // If the dialog is unanswered after 8000 ms, it is dismissed.
            new Handler().postDelayed(() -> {
                if (alert.isShowing()) alert.dismiss();
            }, 8000);
        });

        updateLockState();
    }

    @Override
    public void onClick(View view) {
        // feed returns true once the full sequence has been entered. Only then is kiosk mode left
        // and the lock icon shown again. Each digit view must carry a tag.
        if (unlockSequence.feed(view.getTag().toString())) {
            unlockKiosk();
            updateLockState();
        }
    }

    private void showLockedMessage() {
        // Only acts outside kiosk mode. It then re-applies the charger state so the charger
        // message and overlay follow the new kiosk mode.
        if (!kioskModeHelper.isKioskMode()) {
            lockKiosk();
            updateLockState();
            Toast.makeText(this, R.string.locked, Toast.LENGTH_SHORT).show();
            onChargerChanged(new Flag(App.getInstance().isCharging()));
        }
    }

    private void triggerEmergency() {
        // Acts only when no emergency is stored and a device MAC is known, so repeated confirms do
        // not resend the alert. The MAC is sent with its colons stripped.
        if (!kioskModeHelper.hasEmergency() && !Preferences.deviceMac.get().isEmpty()) {
            kioskModeHelper.setEmergency(System.currentTimeMillis());
            EmergencyAlerter.sendEmergencyAlert(Preferences.deviceMac.get().replace(":", ""), EmergencyAlerter.EmergencyTarget.GATE_WAY);
            SoundPlayer.play(SoundPlayer.SoundType.ALARM);
            // Starts the countdown from the timestamp just stored.
            updateLockState();
        }
    }

    private void updateLockState() {
        // Kiosk mode hides the lock icon and hides the system UI. Outside kiosk mode the icon is
        // shown and the system UI returns.
        if (kioskModeHelper.isKioskMode()) {
            lockIcon.setVisibility(ViewGroup.GONE);
            fullScreenHelper.hide();
        } else {
            lockIcon.setVisibility(ViewGroup.VISIBLE);
            fullScreenHelper.show();
        }

        if (kioskModeHelper.hasEmergency()) {
            // Counts from the stored emergency time, so the countdown resumes after a restart
            // instead of starting over.
            countdown.start(kioskModeHelper.getEmergency());
            alertContainer.flicker(false);
        }
    }

    @com.squareup.otto.Subscribe
    public void onChargerChanged(Flag charger) {
        if (kioskModeHelper.isKioskMode()) {
            // Both lines give the same result: when unplugged the charger message and overlay are
            // shown, and when charging both are hidden. This only happens in kiosk mode.
            chargerMessage.setVisibility(charger.enabled ? ViewGroup.GONE : ViewGroup.VISIBLE);
            overlayView.setVisibility(!charger.enabled ? ViewGroup.VISIBLE : ViewGroup.GONE);
        }

        if (charger.enabled) {
            wakeLock.release();
            lockScreen();
            helpButton.setEnabled(true);
        } else {
            // Unplugged: the wake lock is held, screen-lock blocking is lifted and help is
            // disabled. Charging reverses all three.
            wakeLock.acquire();
            unlockScreen();
            helpButton.setEnabled(false);
        }
    }

    @com.squareup.otto.Subscribe
    public void newTickerEvent(Elapsed tick) {
        // Each Elapsed tick refreshes the offline indicator.
        offlineIndicator.refresh();
    }

    @com.squareup.otto.Subscribe
    public void onReading(Reading reading) {
        switch (reading.getType()) {
            case BATTERY_ALERT:
                batteryLevelLayout.setVisibility(View.VISIBLE);

                // The battery alert fades in with repeat(2), then hides the layout when the
                // animation ends.
                YoYo.with(Techniques.FadeIn)
                        .repeat(2)
                        .withListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                batteryLevelLayout.setVisibility(View.GONE);
                            }
                        })
                        .playOn(batteryLevelLayout);
                break;

            case EMERGENCY:
                // The reading's value must be a Long emergency start time, or the cast throws
                // ClassCastException. It replaces any stored time, and the countdown starts from
                // it.
                kioskModeHelper.setEmergency((Long) reading.getValue());
                updateLockState();
                break;

            default:
                break;
        }
    }

    @Override
    public void onTick(String leftTime) {
        counterText.setText(leftTime);
    }

    @Override
    public void onFinished() {
        // When the countdown ends, the stored emergency is cleared and the lock state is
        // refreshed.
        kioskModeHelper.clearEmergency();
        updateLockState();
    }
}
