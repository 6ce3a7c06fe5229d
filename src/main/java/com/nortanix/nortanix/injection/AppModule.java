/*
 * Holds the Context that ContextFactory hands to the graph; the builder refuses to build without a
 * ContextModule.
 */
package com.nortanix.nortanix.injection;

import android.content.Context;

public class AppModule {
    public static class ContextModule {
        private Context context;

        public ContextModule(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
