package com.nortanix.nortanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connectivity {

    private static final int REACH_TIMEOUT_MS = 3000;

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isConnected();
    }

    /**
     * Opens a connection to the backend's host (the backend URL setting, else the resource).
     * Blocks for up to REACH_TIMEOUT_MS, so call it off the main thread.
     */
    public static boolean isInternetReachable() {
        String url = Preferences.backendUrlPref.get();
        if (url == null) {
            url = App.getStringRes(R.string.backend_base_url);
        }
        Uri uri = Uri.parse(url);
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), REACH_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
