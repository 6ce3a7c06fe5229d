// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): the bars of one series with their colours and value text settings.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private int valueTextColor = 0xFF000000;
    private Typeface valueTypeface;
    private float valueTextSize = 17f;
    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
        colors.add(0xFF8CEAFF);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTypeface(Typeface typeface) {
        this.valueTypeface = typeface;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** The colours repeat when there are fewer colours than entries. */
    @Override
    public int getColor(int index) {
        // An empty colour list gives the default light blue here, whereas the library takes the
        // index modulo the list size there too and so throws on an empty list.
        return colors.isEmpty() ? 0xFF8CEAFF : colors.get(index % colors.size());
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
