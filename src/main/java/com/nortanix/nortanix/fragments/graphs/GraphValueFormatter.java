/*
 * Formats chart numbers. As a Y-axis formatter it applies a grouped pattern with or without one
 * decimal, and formatValue chooses per-GraphType text for bar labels.
 */
package com.nortanix.nortanix.fragments.graphs;

import com.nortanix.nortanix.costumViews.OTextView;
import com.nortanix.nortanix.util.TimeFormatter;

import java.text.DecimalFormat;

public class GraphValueFormatter implements com.github.mikephil.charting.formatter.YAxisValueFormatter {
    boolean decimal;
    private DecimalFormat format;

    public GraphValueFormatter(boolean decimal) {
        this.decimal = decimal;
        format = decimal ? new DecimalFormat("###,###,###,##0.0") : new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value, com.github.mikephil.charting.components.YAxis axis) {
        // In an English locale, 1234.56 gives "1,234.6" when decimal is set and "1,235" when it
        // isn't.
        return format.format(value);
    }

    public String formatValue(GraphType graphType, float value) {
        switch (graphType) {
            case STEPS:
                while (value > 100000) value /= 1000;
                return OTextView.formatFriendlyNumber((long) value);
            case SLEEP:
            case WEAR_TIME:
                // Wear time is multiplied by 24 before hour formatting, so 0.5 is formatted as 12
                // hours.
                if (graphType == GraphType.WEAR_TIME) value *= 24;

                return TimeFormatter.formatHoursMinutes(value);
            case HR:
                // HR reuses the axis pattern. getFormattedValue ignores its axis argument, so
                // passing null is fine here.
                return getFormattedValue(value, null);
        }
        return "";
    }

}
