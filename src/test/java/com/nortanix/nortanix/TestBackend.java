package com.nortanix.nortanix;

import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.backend.BackendRestAdapter;
import com.nortanix.nortanix.util.Preferences;

import java.io.IOException;

/**
 * Starts the backend stand-in on a free port of this machine and points the app at it through
 * its base-URL setting.
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendStubServer start() throws IOException {
        BackendStubServer server = BackendStubServer.start(0);
        Preferences.backendUrlPref.set(server.baseUrl());
        App.backendAdapter = new BackendRestAdapter();
        return server;
    }
}
