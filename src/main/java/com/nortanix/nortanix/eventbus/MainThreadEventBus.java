package com.nortanix.nortanix.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.f.a.b_2;
import com.f.a.i;

import java.util.ArrayList;

public class MainThreadEventBus extends b_2 {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Objects passed to b are kept here. contains uses equals, so equal objects count as the same
     * registration.
     */
    private final ArrayList registeredObjects = new ArrayList();

    public MainThreadEventBus() {
        super(i.a);
    }

    // Events are always delivered on the main thread
    @Override
    public void a(final Object event) {
        if (isMainThread()) {
            super.a(event);
        } else {
            // Off the main thread, delivery is posted and runs after this call returns.
            mainHandler.post(() -> super.a(event));
        }
    }

    // Ignores duplicate registrations
    @Override
    public void b(Object object) {
        if(!registeredObjects.contains(object)) {
            registeredObjects.add(object);
            super.b(object);
        }
    }

    // Ignores objects that are not registered
    @Override
    public void c(Object object) {
        if(registeredObjects.contains(object)) {
            registeredObjects.remove(object);
            super.c(object);
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
