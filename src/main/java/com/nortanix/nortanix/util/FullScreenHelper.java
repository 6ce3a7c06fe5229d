/*
 * Common base for helpers that hide and show system UI around an activity's view. create picks the
 * system-UI-visibility implementation on Honeycomb or later and the window-flag one below it, and
 * the subclasses read the bits of flags.
 */
package com.nortanix.nortanix.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullScreenHelper {
    protected Activity activity;
    protected View view;
    protected int flags;
    /**
     * Defaults to a no-op so subclasses can notify it without a null check.
     */
    protected VisibilityListener listener = NO_OP_LISTENER;

    private static VisibilityListener NO_OP_LISTENER = new VisibilityListener() {
        public void onVisibilityChanged(boolean visible) {
        }
    };

    protected FullScreenHelper(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    public static FullScreenHelper create(Activity activity, View view, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombFullScreenHelper(activity, view, flags);
        }
        return new LegacyFullScreenHelper(activity, view, flags);
    }

    public abstract void setup();
    public abstract void hide();
    public abstract void show();

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
