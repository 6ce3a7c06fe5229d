// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): the settings of an axis.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }
}
