package com.nortanix.nortanix.jobs;

import com.crashlytics.android.Crashlytics;

/**
 * Encapsulated code to report server errors to crashlytics.
 */
public class ServerErrorReporter {

    /**
     * Throws for http codes of 500 and above, otherwise sends
     * the error message to crashlytics.
     * @param errorCode http status code
     * @param errorMessage brief description of the server issue.
     */
    public static void reportServerError(int errorCode, String errorMessage) throws Exception {
        // Codes from 0 to 499, including 0 for a missing response, are only logged. Codes of 500
        // and above throw an Exception with no message to the caller.
        if(errorCode >= 500){
            /* If there is an actual server error, fail the running job */
            throw new Exception();
        } else {
            /* else just report the error */
            Crashlytics.getInstance().core.logException(new Exception(errorMessage));
        }
    }
}
