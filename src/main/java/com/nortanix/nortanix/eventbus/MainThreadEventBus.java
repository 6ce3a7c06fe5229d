package com.nortanix.nortanix.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;

public class MainThreadEventBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Objects passed to register are kept here. contains uses equals, so equal objects count as the same
     * registration.
     */
    private final ArrayList registeredObjects = new ArrayList();

    public MainThreadEventBus() {
        super(ThreadEnforcer.ANY);
    }

    // Events are always delivered on the main thread
    @Override
    public void post(final Object event) {
        if (isMainThread()) {
            super.post(event);
        } else {
            // Off the main thread, delivery is posted and runs after this call returns.
            mainHandler.post(() -> super.post(event));
        }
    }

    // Ignores duplicate registrations
    @Override
    public void register(Object object) {
        if(!registeredObjects.contains(object)) {
            registeredObjects.add(object);
            super.register(object);
        }
    }

    // Ignores objects that are not registered
    @Override
    public void unregister(Object object) {
        if(registeredObjects.contains(object)) {
            registeredObjects.remove(object);
            super.unregister(object);
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
