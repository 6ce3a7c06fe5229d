/*
 * Declares a Retrofit GET that fetches a care receiver's weekly reports as a list, with user_id
 * filling the {id} path segment.
 */
package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.Call;

import com.nortanix.nortanix.backend.WeeklySummaryData;

import java.util.List;

public interface GetWeeklySummary
{
    @GET("my/care_receivers/{id}/reports")

    Call<List<WeeklySummaryData>> getSummaryByUserId(@Path("id") String user_id);
}
