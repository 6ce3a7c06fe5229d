/*
 * Loads the user's weekly summaries and shows them as four bar charts over the last seven days.
 * The constructor injects the loader, computes the date labels once, registers itself as the
 * loader's callback and as the swipe-refresh listener, then starts the first load. A swipe reloads
 * with the same dates. onLoaded draws the charts and posts three Reading events with weekly
 * averages, which DashboardPresenter.newDisplayData turns into tile titles. onNoData only stops
 * the refresh indicator.
 */
package com.nortanix.nortanix.fragments.graphs;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.WeeklySummaryData;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.GraphsBinding;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.util.LocaleHelper;
import com.nortanix.nortanix.util.Preferences;
import com.nortanix.nortanix.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphsPresenter extends android.databinding.BaseObservable implements SwipeRefreshLayout.OnRefreshListener, WeeklySummaryLoader.Callback {

    private final GraphsBinding binding;
    private final FragmentActivity activity;
    private final int days = 7;

    WeeklySummaryLoader loader;
    /**
     * Graph-date strings in chart order. Entry x indices and the BarData labels both refer to
     * positions in this list.
     */
    private ArrayList<String> dates;
    private List<WeeklySummaryData> summaries;
    /**
     * Colours for the entries built by the most recent buildEntries call. buildChartData reads it
     * right after calling buildEntries, which keeps each chart's colours matched to its own bars.
     */
    private List<Integer> colorValues;

    public GraphsPresenter(GraphsBinding binding, FragmentActivity activity) {
        this.binding = binding;
        this.activity = activity;
        // Must run first, because loader is null until injection fills it.
        App.getStaticAppComponent().inject(this);
        dates = getLastWeekDates();
        loader.withCallback(this);
        binding.swipeRefresh.setOnRefreshListener(this);
        loader.loadSummary(Preferences.USER_ID.get());
    }

    @Override
    public void onLoaded(List<WeeklySummaryData> summaries) {
        binding.swipeRefresh.setRefreshing(false);
        // summaries has to be assigned before bindCharts runs, because bindCharts builds every
        // chart from it.
        this.summaries = summaries;
        bindCharts();

        // refresh stats in the dashboard
        ArrayList<Long> stepsList = new ArrayList<>();
        ArrayList<Long> hrList = new ArrayList<>();
        ArrayList<Long> calorieList = new ArrayList<>();

        // Zero and null values are left out, so days without data don't pull the averages down.
        // For example, steps of 8000, 0 and 6000 average to 7000, not 4666.
        for (WeeklySummaryData summary : summaries) {
            addNonZero(stepsList, summary.getSteps());
            addNonZero(hrList, (long) summary.getHr());
            addNonZero(calorieList, summary.getCalories());
        }

        App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.NEW_WEEKLY_HR, average(hrList), ""));
        App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.NEW_WEEKLY_STEPS, average(stepsList), ""));
        App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.NEW_WEEKLY_CALORIES, average(calorieList), ""));
    }

    private void addNonZero(List<Long> list, Long value) {
        if (value != null && value > 0) list.add(value);
    }


    /**
     * Integer division truncates, so 7000 and 8001 give 7500. An empty list gives 0, which the
     * dashboard shows as an empty title.
     */
    private Long average(List<Long> list) {
        if (list.isEmpty()) return 0L;
        long sum = 0;
        for (Long value : list) {
            sum += value;
        }

        return sum / list.size();
    }

    @Override
    public void onNoData() {
        binding.swipeRefresh.setRefreshing(false);
    }


    /**
     * Steps use whole numbers. HR, sleep and wear time ask for one decimal, though only the HR
     * labels use that flag.
     */
    public void bindCharts() {
         binding.stepsChart.setData(buildChartData(
                 GraphType.STEPS, "", false));

         binding.hrChart.setData(buildChartData(
                 GraphType.HR, "", true));
         binding.sleepChart.setData(buildChartData(
                 GraphType.SLEEP, "", true));
         binding.wearTimeChart.setData(buildChartData(
                 GraphType.WEAR_TIME, "", true));

         binding.stepsChart.notifyDataSetChanged();
         binding.hrChart.notifyDataSetChanged();
         binding.sleepChart.notifyDataSetChanged();
         binding.wearTimeChart.notifyDataSetChanged();

         binding.stepsChart.fadeIn();
         binding.hrChart.fadeIn();
         binding.sleepChart.fadeIn();
         binding.wearTimeChart.fadeIn();
    }

    /**
     * For each date slot i, every summary whose graph date matches adds one entry at x index i
     * plus its colour. A date with no summary gets no bar, and two matching summaries give two
     * entries at the same index.
     */
    private ArrayList<com.github.mikephil.charting.data.BarEntry> buildEntries(GraphType graphType) {
        colorValues = new ArrayList<>();
        ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<>();
        for (int i=0; i<dates.size(); i++) {
            for (int j=0; j<summaries.size(); j++) {
                WeeklySummaryData summary = summaries.get(j);

                if(dates.get(i).equals(summary.getGraphDate())){
                    switch (graphType) {
                        case STEPS:
                            entries.add(new com.github.mikephil.charting.data.BarEntry(summary.getSteps(), i));
                            colorValues.add(graphType.colorFor(summary.getSteps()));
                            break;
                        case SLEEP:
                            entries.add(new com.github.mikephil.charting.data.BarEntry(summary.getSleepTimeHours().floatValue(),i));
                            colorValues.add(graphType.colorFor(summary.getSleepTimeHours().floatValue()));
                            break;
                        case HR:
                            entries.add(new com.github.mikephil.charting.data.BarEntry(summary.getHr(),i));
                            colorValues.add(graphType.colorFor(summary.getHr()));
                            break;
                        case WEAR_TIME:
                            entries.add(new com.github.mikephil.charting.data.BarEntry(summary.getBandWearing().floatValue(),i));
                            colorValues.add(graphType.colorFor(summary.getBandWearing().floatValue()));
                            break;
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Collects the seven days before today, newest first, then reverses them to oldest-first
     * except in right-to-left locales. If today is day D, the list starts as D-1 to D-7 and
     * becomes D-7 to D-1.
     */
    public ArrayList<String> getLastWeekDates() {
        ArrayList<String> dates = new ArrayList<>();
        org.joda.time.DateTime currentDate = new org.joda.time.DateTime();
        for (int i=0; i<days; i++) {
            currentDate = currentDate.minusDays(1);
            dates.add(TimeFormatter.formatDate(currentDate.getMillis()));
        }

        if (!LocaleHelper.isRtl()) Collections.reverse(dates);

        return dates;
    }

    public com.github.mikephil.charting.data.BarData buildChartData(GraphType graphType, String legend, boolean decimals) {
        com.github.mikephil.charting.data.BarDataSet barDataSet = new com.github.mikephil.charting.data.BarDataSet(buildEntries(graphType), legend);
        barDataSet.setDrawValues(true);
        barDataSet.setColors(colorValues);
        barDataSet.setValueTextColor(App.getColorRes(R.color.black));
        barDataSet.setValueTypeface(Typeface.MONOSPACE);
        barDataSet.setValueTextSize(12f);
        // The decimals flag and graphType captured here decide each bar label's text through
        // GraphValueFormatter.formatValue.
        barDataSet.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) ->
                new GraphValueFormatter(decimals).formatValue(graphType, value));

        ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        // The date strings become the x labels, matching the entry indices from buildEntries.
        return new com.github.mikephil.charting.data.BarData(dates, dataSets);
    }

    @Override
    public void onRefresh() {
        loader.loadSummary(Preferences.USER_ID.get());
    }

}
