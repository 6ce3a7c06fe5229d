// Stand-in for the contacts lookup library (com.github.tamir7.contacts, not served by a registry
// here): keeps the application context and hands out queries on the platform contacts provider.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext();
    }

    public static Query getQuery() {
        if (context == null) throw new IllegalStateException("Contacts library not initialized");
        return new Query(context);
    }
}
