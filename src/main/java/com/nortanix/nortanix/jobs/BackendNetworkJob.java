package com.nortanix.nortanix.jobs;

import android.support.annotation.Nullable;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.Preferences;
import com.crashlytics.android.Crashlytics;

/**
 * Base network job that reports cancellations to Crashlytics
 * and logs every retry.
 */
public class BackendNetworkJob extends Job {

    /**
     * getClass() gives the runtime subclass, so each subclass logs and reports under its own
     * simple name.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Creates the job with priority 1 in the
     * "NortanixBackendServerNetworkCall" queue parameters.
     */
    public BackendNetworkJob() {
        super(new Params(1).requireNetwork().persist().groupBy("NortanixBackendServerNetworkCall"));
    }

    /**
     * Report the cancelled job to our
     * crash reporting tool - Crashlytics
     */
    @Override
    protected void onCancel(int i, @Nullable Throwable throwable) {
        // Built on every call, so the report carries the current system id and app name plus the
        // concrete job class.
        String s =
                App.getInstance().getResources().getString(R.string.system_id_crashlytics_tab)+ Preferences.systemId
                        +App.getInstance().getResources().getString(R.string.job_crashlytics_tab)+
                        logTag+App.getInstance().getResources().getString(R.string.name_crashlytics_tab)+Preferences.appName;

        Crashlytics.getInstance().core.logException(new Exception(s));
    }

    @Override
    public void onAdded() {
        //Place Holder Code
    }

    /**
     * Runs the job.
     * @throws Throwable in case of exception.
     */
    @Override
    public void onRun() throws Throwable {
        //Place Holder Code
    }

    /**
     *
     * @param throwable Exception to handle
     * @param runCount Current count of actual runs
     * @param maxRunCount max retry limit
     * @return a {@link RetryConstraint} that indicates whether we should retry this Job
     * only logs the retries.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A null exception message is printed as "null" by the concatenation rather than failing.
        Log.e(logTag,
                "Exception : "+
                        throwable.getMessage()+ ". Retry - "+getCurrentRunCount());
        // The result depends only on runCount and 1000; the throwable never changes the outcome.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

}
