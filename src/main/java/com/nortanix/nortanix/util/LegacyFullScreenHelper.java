/*
 * Fallback that drives full-screen mode through window flags alone. Because no system callback is
 * used, it notifies the listener immediately on each hide or show call.
 */
package com.nortanix.nortanix.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullScreenHelper extends FullScreenHelper {
    private boolean visible = true;

    protected LegacyFullScreenHelper(Activity activity, View view, int flags) {
        super(activity, view, flags);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setup() {
        // With bit 1 clear, the window lays out over the whole screen, beyond the decor limits.
        if ((flags & 1) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void hide() {
        if ((flags & 2) != 0) {
            // Only bit 2 toggles the status bar; the listener is notified either way.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        listener.onVisibilityChanged(false);
        visible = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void show() {
        if ((flags & 2) != 0) {
            // Value 0 under the FLAG_FULLSCREEN mask clears just that flag and leaves the other
            // window flags as they are.
            activity.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        listener.onVisibilityChanged(true);
        visible = true;
    }
}
