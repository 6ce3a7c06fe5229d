// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): the legend settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
