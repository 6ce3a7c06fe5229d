/*
 * Converts dp to screen pixels by display density, e.g. 10dp at 1.5 gives 15.
 */
package com.nortanix.nortanix.util;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
