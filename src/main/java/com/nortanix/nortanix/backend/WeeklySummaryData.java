package com.nortanix.nortanix.backend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nortanix.nortanix.util.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One day of a care receiver's weekly report, from my/care_receivers/{id}/reports.
 */
public class WeeklySummaryData {

    /**
     * The day as yyyy-MM-dd in the user's time zone.
     */
    @SerializedName("date")
    @Expose
    private String date;

    /**
     * Average heart rate of the day, in bpm.
     */
    @SerializedName("hr")
    @Expose
    private float hr;

    /**
     * Highest step count of the day.
     */
    @SerializedName("steps")
    @Expose
    private Long steps;

    @SerializedName("calories")
    @Expose
    private Long calories;

    @SerializedName("sleep_time_hours")
    @Expose
    private Double sleepTimeHours;

    /**
     * Share of the day the band was worn, 0 to 1 (the chart shows it times 24 as hours).
     */
    @SerializedName("band_wearing")
    @Expose
    private Double bandWearing;

    public float getHr() {
        return hr;
    }

    public Long getSteps() {
        return steps;
    }

    public Long getCalories() {
        return calories;
    }

    public Double getSleepTimeHours() {
        return sleepTimeHours;
    }

    public Double getBandWearing() {
        return bandWearing;
    }

    /**
     * The day in the form of the chart's dates (TimeFormatter.formatDate), or null when the date
     * is missing or unreadable.
     */
    public String getGraphDate() {
        if (date == null) return null;
        try {
            return TimeFormatter.formatDate(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
        } catch (ParseException e) {
            return null;
        }
    }
}
