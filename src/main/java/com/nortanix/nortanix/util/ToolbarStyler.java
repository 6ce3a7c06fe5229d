package com.nortanix.nortanix.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;

import com.nortanix.nortanix.box.R;

/**
 * The app's toolbar look: theme colour with white text and a white back arrow (the caller makes
 * the arrow act as back).
 */
public class ToolbarStyler {

    public static void apply(Toolbar toolbar, Activity activity) {
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.theme_color));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        Drawable back = AppCompatResources.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        if (back != null) {
            back = DrawableCompat.wrap(back.mutate());
            DrawableCompat.setTint(back, Color.WHITE);
            toolbar.setNavigationIcon(back);
        }
    }
}
