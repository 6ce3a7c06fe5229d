// Stand-in for the chart library MPAndroidChart 2.x (com.github.mikephil.charting, not served by a
// registry here): a bar chart view that keeps its data and draws each bar as a plain filled
// rectangle in its series colour, scaled to the largest value, with the value text above it.
// The axes, legend and gesture settings are only held.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    /** The paint of the text shown when there is no data. */
    public static final int PAINT_INFO = 7;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    private BarData data;
    private String noDataText = "No chart data available.";
    private String description = "";
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    /**
     * Drag and pinch zoom do nothing in this stub, which has no touch handling, unlike the library
     * chart, where these flags turn the gestures on or off.
     */
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        infoPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = viewPortHandler.getContentRect();
        if (data == null || data.getYValCount() == 0) {
            if (noDataText != null) {
                canvas.drawText(noDataText, content.centerX(), content.centerY(), infoPaint);
            }
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float slot = content.width() / data.getXValCount();
        float max = data.getYMax();
        for (int setIndex = 0; setIndex < data.getDataSets().size(); setIndex++) {
            IBarDataSet set = data.getDataSets().get(setIndex);
            float textSize = set.getValueTextSize() * density;
            valuePaint.setTextSize(textSize);
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTypeface(set.getValueTypeface());
            // Room above the tallest bar for its value text.
            float top = content.top + (set.isDrawValuesEnabled() && drawValueAboveBar ? textSize * 1.5f : 0f);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = content.left + slot * entry.getXIndex() + slot * 0.1f;
                float height = max <= 0f ? 0f : Math.max(0f, entry.getVal()) / max * (content.bottom - top);
                bar.set(left, content.bottom - height, left + slot * 0.8f, content.bottom);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() == null ? String.valueOf(entry.getVal())
                            : set.getValueFormatter().getFormattedValue(entry.getVal(), entry, setIndex, viewPortHandler);
                    float y = drawValueAboveBar ? bar.top - textSize * 0.5f : bar.top + textSize * 1.2f;
                    canvas.drawText(text, bar.centerX(), y, valuePaint);
                }
            }
        }
    }
}
