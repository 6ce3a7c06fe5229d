/*
 * Fetches one user's weekly summaries from the backend and reports the result to a single
 * registered Callback. loadSummary enqueues an asynchronous Retrofit call. A successful response
 * body passes through an AsyncTask, whose onPostExecute runs on the main thread and calls onLoaded
 * with a non-empty list or onNoData otherwise. HTTP errors and network failures also end in
 * onNoData. withCallback has to be called before results arrive, because results with no callback
 * are dropped.
 */
package com.nortanix.nortanix.fragments.graphs;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import retrofit2.Call;
import retrofit2.Response;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.WeeklySummaryData;

import java.util.List;

public class WeeklySummaryLoader {
    /**
     * Holds one listener only; withCallback replaces any earlier one.
     */
    private Callback callback;

    public WeeklySummaryLoader withCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void loadSummary(String userId) {
        // A null or empty id returns at once with no callback at all, so the caller gets neither
        // onNoData nor onLoaded.
        if(userId == null || userId.equals("")) return;
        App.backendAdapter.getWeeklySummary()
                .getSummaryByUserId(userId)
                .enqueue(new retrofit2.Callback<List<WeeklySummaryData>>() {

                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onResponse(Call<List<WeeklySummaryData>> call, Response<List<WeeklySummaryData>> response) {
                        // A non-2xx status is routed to onFailure, so a server error and a network
                        // failure look the same to the callback.
                        if (response.isSuccessful()) {
                            // first, extract list
                            new AsyncTask(){

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return extractList((List[]) params);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    handleResult((List<WeeklySummaryData>)o);
                                }

                                // Returns the response body as is, or null when the response had
                                // no body.
                                protected List<WeeklySummaryData> extractList(List... lists) {
                                    return lists[0] != null ?
                                            (List<WeeklySummaryData>) lists[0]
                                            : null;
                                }

                                protected void handleResult(List<WeeklySummaryData> result) {
                                    super.onPostExecute(result);
                                    // An empty list, such as a 200 response carrying [], is
                                    // treated the same as no data.
                                    if (result == null || result.isEmpty()) {
                                        if (callback != null) {
                                            callback.onNoData();
                                        }
                                        return;
                                    }
                                    if (callback != null) callback.onLoaded(result);
                                }
                            }.execute(new List[]{response.body()});
                        } else {
                            onFailure(null, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WeeklySummaryData>> call, Throwable t) {
                        if (callback != null) callback.onNoData();
                    }
                });
    }

    public interface Callback {
        void onNoData();

        void onLoaded(List<WeeklySummaryData> summaries);
    }
}
