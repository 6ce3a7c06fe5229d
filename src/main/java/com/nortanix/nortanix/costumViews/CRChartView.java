/*
 * Bar chart view that sets its own look in every constructor: no bar shadows, dragging, scaling,
 * legend, description or grid, and only a bottom X axis with black labels. It also styles the
 * no-data message and starts invisible, so a caller sets data and then calls fadeIn to redraw the
 * chart and reveal it with a fade animation.
 */
package com.nortanix.nortanix.costumViews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.github.mikephil.charting.components.XAxis;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class CRChartView extends com.github.mikephil.charting.charts.BarChart {
    public CRChartView(final Context context) {
        super(context);
        initChart();
    }

    public CRChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public CRChartView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart();
    }

    private void initChart() {
        setDrawBarShadow(false);
        setDrawValueAboveBar(true);
        setDragEnabled(false);
        setDrawGridBackground(false);
        getLegend().setEnabled(false);
        setDescription("");
        setScaleEnabled(false);

        getAxisRight().setEnabled(false);
        getAxisLeft().setEnabled(false);
        getAxisLeft().setDrawGridLines(false);
        final XAxis xAxis = getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setTextSize(14.0F);
        xAxis.setTextColor(App.getColorRes(R.color.black));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        setNoDataText(App.getStringRes(R.string.no_data));
        // The PAINT_INFO paint draws the no-data text. Its size is read from a dimension resource
        // in pixels and its color from grey_100.
        final Paint paint = getPaint(PAINT_INFO);
        paint.setTextSize(App.getInstance().getResources().getDimensionPixelSize(R.dimen.chart_text_size));
        paint.setColor(App.getColorRes(R.color.grey_100));

        // The chart starts hidden so that it is not shown empty before fadeIn runs.
        setVisibility(INVISIBLE);
    }

    public void fadeIn(){
        // The chart is invalidated before it becomes visible so that it redraws with any data set
        // while it was hidden.
        invalidate();
        setVisibility(VISIBLE);
        YoYo.with(Techniques.FadeIn).playOn(this);
    }
}
