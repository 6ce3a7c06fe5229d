// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): a y axis (left or right); it has no settings of its own here.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
