/*
 * Auto-fitting text view that shows integers in shortened form. The string overload treats null as
 * 0 and shows text that cannot be parsed as an int unchanged. Numbers go to formatFriendlyNumber,
 * which divides by the largest suffix threshold not above the value and keeps one decimal only
 * when it adds something.
 */
package com.nortanix.nortanix.costumViews;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import me.grantland.widget.AutofitTextView;

public class OTextView extends AutofitTextView {
    /**
     * Maps thresholds to suffixes, and floorEntry picks the largest threshold at or below the
     * value. Only 1000 maps to k, so millions still use k: 2500000 / 100 = 25000, which is not
     * below 100, giving "2500k".
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();

    static {
        SUFFIXES.put(1_000L, "k");
    }

    public OTextView(final Context context) {
        super(context);
    }

    public OTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFriendlyNumber(String value) {
        int integer;
        try {
            integer = value != null ? Integer.parseInt(value) : 0;
        } catch (Exception e) {
            setText(value);
            return;
        }
        setText(formatFriendlyNumber(integer));
    }

    public void setFriendlyNumber(long value) {
        setText(formatFriendlyNumber(value));
    }

    // Shortens values from 1000 up with a suffix, e.g. 1500 -> "1.5k"
    public static String formatFriendlyNumber(long value) {
        // Long.MIN_VALUE cannot be negated, so it is moved up by one before the sign is handled.
        if (value == Long.MIN_VALUE) return formatFriendlyNumber(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatFriendlyNumber(-value);
        if (value < 1000) return Long.toString(value);
        final Map.Entry<Long, String> e = SUFFIXES.floorEntry(value);
        final Long divideBy = e.getKey();
        final String suffix = e.getValue();
        // truncated counts tenths of the unit. 1500 / 100 = 15 gives "1.5k". 2000 / 100 = 20 has
        // no fraction and gives "2k". 12000 / 100 = 120 is not below 100, so the decimal is
        // dropped and it gives "12k".
        long truncated = value / (divideBy / 10);
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }
}
