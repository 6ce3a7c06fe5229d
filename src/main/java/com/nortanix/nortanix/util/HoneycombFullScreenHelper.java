/*
 * Hides and shows system bars through the view's system UI visibility flags. It reports changes
 * only when the system calls back, which needs setup() to have registered the listener first. Flag
 * bits 2 and 4 widen what gets hidden, and below Jelly Bean the callback also toggles the action
 * bar and the window's full-screen flag.
 */
package com.nortanix.nortanix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFullScreenHelper extends LegacyFullScreenHelper {
    private boolean visible = true;
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Any bit of hideMask being set means the bars are hidden; otherwise re-applying
            // showFlags keeps its layout flags set when the bars come back.
            if ((visibility & hideMask) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().hide();
                    activity.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(false);
                visible = false;
            } else {
                view.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().show();
                    activity.getWindow().setFlags(
                            0,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(true);
                visible = true;
            }
        }
    };

    /**
     * The anonymous listener above reads these fields at callback time, so it sees the
     * constructor's changes.
     */
    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int hideMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected HoneycombFullScreenHelper(Activity activity, View view, int flags) {
        super(activity, view, flags);
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Passes when bit 2 or bit 4 is set, so flags of 2 also hide the navigation bar.
        if ((this.flags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            hideMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void setup() {
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(showFlags);
    }
}
