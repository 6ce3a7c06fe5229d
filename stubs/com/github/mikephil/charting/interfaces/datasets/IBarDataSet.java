// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): what the chart reads from a bar series.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    Typeface getValueTypeface();

    float getValueTextSize();

    ValueFormatter getValueFormatter();
}
