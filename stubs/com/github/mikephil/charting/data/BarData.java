// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): the x labels and the bar series of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final List<IBarDataSet> dataSets;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    /** The number of entries over all series. */
    public int getYValCount() {
        int count = 0;
        for (IBarDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }

    /** The largest value over all series; 0 when there is none. */
    public float getYMax() {
        float max = 0f;
        for (IBarDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getVal());
            }
        }
        return max;
    }
}
