/*
 * Base for full-screen kiosk activities. It adds a touch-absorbing strip over the status bar,
 * keeps the screen on and shows the window over the keyguard. While screen lock is disallowed in
 * KioskPrefs, it also swallows the volume keys and closes system dialogs when focus is lost.
 * lockScreen and unlockScreen switch that KioskPrefs flag together with the window flags.
 * Separately, the kiosk-mode flag decides whether Back may finish the activity.
 */
package com.nortanix.nortanix.activities.basic;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nortanix.nortanix.kioskMode.KioskPrefs;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKioskActivity extends AppCompatActivity {
    protected KioskPrefs kioskModeHelper;
    private LockOverlayView overlay;
    /**
     * The list is filled inside an anonymous subclass. Both the down and up events of these two
     * keys are consumed.
     */
    private final List<Integer> blockedKeyCodes = new ArrayList<Integer>() {{
        add(KeyEvent.KEYCODE_VOLUME_DOWN);
        add(KeyEvent.KEYCODE_VOLUME_UP);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before lockScreen, which writes through kioskModeHelper.
        kioskModeHelper= KioskPrefs.getInstance(this);
        addOverlay(this);

        lockScreen();

        /**
         * Show activity on lock screen
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }

    public void lockScreen() {
        /**
         * Keep screen on
         */
        kioskModeHelper.setAllowScreenLock(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /**
         * Dismiss the keyguard
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        /**
         * Turn the screen on
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public void unlockScreen() {
        /**
         * Let the screen turn off again
         */
        kioskModeHelper.setAllowScreenLock(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        /**
         * Stop dismissing the keyguard
         */
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus is only fought while screen lock is disallowed. Losing focus, for example to the
        // notification shade, sends ACTION_CLOSE_SYSTEM_DIALOGS to close it again.
        if (kioskModeHelper.isAllowScreenLock()) {
            return;
        }

        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode Back does nothing at all.
        if (!kioskModeHelper.isKioskMode()) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (kioskModeHelper.isAllowScreenLock()) {
            return super.dispatchKeyEvent(event);
        }

        if (blockedKeyCodes.contains(event.getKeyCode())) {
            // Returning true marks the event as handled, so it never reaches the system volume
            // control.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    protected void lockKiosk() {
        kioskModeHelper.setKioskMode(true);
    }

    protected void unlockKiosk() {
        kioskModeHelper.setKioskMode(false);
    }

    public void addOverlay(Context context) {
        try {
            WindowManager manager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            localLayoutParams.gravity = Gravity.TOP;
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    // Draws over status bar
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            // Looks up the platform's status_bar_height dimension so the strip covers exactly the
            // status bar. If the lookup finds nothing, it falls back to 60 px.
            int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resId > 0) {
                localLayoutParams.height = context.getResources().getDimensionPixelSize(resId);
            } else {
                localLayoutParams.height = 60;
            }

            localLayoutParams.format = PixelFormat.TRANSPARENT;

            LockOverlayView view = new LockOverlayView(context);

            assert manager != null;
            // The view is added to the application context's window manager, not the activity's,
            // so onDestroy must remove it explicitly.
            manager.addView(view, localLayoutParams);
            overlay = view;

        } catch (Exception ee) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing clears the keep-screen-on flag even if lockScreen set it. onResume adds it back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The strip lives in the application's window manager, so it goes with this activity.
        if (overlay != null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        }
    }

    /**
     * An empty ViewGroup with no children. It is only a surface that absorbs touches.
     */
    public static class LockOverlayView extends ViewGroup {
        public LockOverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepting every touch stops gestures on the strip, such as pulling down the
            // status bar, from reaching what lies beneath.
            return true;
        }

    }
}
