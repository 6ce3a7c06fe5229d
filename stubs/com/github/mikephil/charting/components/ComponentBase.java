// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): settings shared by the legend and the axes; the plain renderer only holds them.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
