/*
 * Lists the four chart kinds, each with a target range, and picks a bar colour by whether a value
 * lies inside that range.
 */
package com.nortanix.nortanix.fragments.graphs;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;

public enum GraphType {

    STEPS(1000,Float.MAX_VALUE),
    SLEEP(0,24),
    HR(30,180),
    WEAR_TIME(0, 1);

    float minValue, maxValue;

    GraphType(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Returns green for minValue <= value < maxValue and red otherwise. For HR, 72 is green, while
     * 180 and 29 are red.
     */
    public int colorFor(float value) {
        int color;
        if(value < minValue || value >= maxValue) color = App.getColorRes(R.color.red);
        else color = App.getColorRes(R.color.green);

        return color;
    }
}
