package com.nortanix.nortanix.costumViews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.d.a.a.d.f;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Every constructor runs initChart, so the chart starts configured and hidden however it is
 * created.
 */
public class CRChartView extends com.d.a.a.c.a_2 {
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
        getLegend().b(false);
        setDescription("");
        setScaleEnabled(false);

        getAxisRight().b(false);
        getAxisLeft().b(false);
        getAxisLeft().a(false);
        final f xAxis = getXAxis();
        xAxis.a(false);
        xAxis.b(1);
        xAxis.a(14.0F);
        xAxis.a(App.getColorById(R.color.black));
        xAxis.a(f.a_2.BOTTOM);

        setNoDataText(App.getStringById(R.string.no_data));
        final Paint paint = a(7);
        paint.setTextSize(App.getInstance().getResources().getDimensionPixelSize(R.dimen.chart_text_size));
        paint.setColor(App.getColorById(R.color.grey_100));

        // Starts hidden; within this class, only fadeIn makes it visible again.
        setVisibility(INVISIBLE);
    }

    public void fadeIn(){
        // Redraws before becoming visible so the fade-in shows the current chart, not a stale
        // frame.
        invalidate();
        setVisibility(VISIBLE);
        YoYo.with(Techniques.FadeIn).playOn(this);
    }
}
