/*
 * Asks for Android runtime permissions through the Dexter library and reports each outcome to a
 * PermissionCallback as a single boolean. All requests share one instance that is created on first
 * use. Each request returns without calling back if Dexter already has a request in progress.
 * Single permissions go through requestPermission and the PermissionListener adapter, storage asks
 * for read and write together, and the call permissions are asked one after another.
 */
package com.nortanix.nortanix.support;

import android.Manifest;

import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;

import java.util.List;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }

        return instance;
    }

    public void requestFineLocation(final PermissionCallback callback) {
        requestPermission(callback, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestStorage(final PermissionCallback callback) {
        if (Dexter.isRequestOngoing()) return;

        Dexter.checkPermissions(
                new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // True only when both storage permissions in the report were granted.
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Whenever Dexter says a rationale should be shown, the request simply
                        // continues and no rationale is shown.
                        permissionToken.continuePermissionRequest();
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestCallPermissions(final PermissionCallback callback) {
        // Each step runs only after the previous one is granted, in the order call phone, audio
        // settings, phone state. The caller's callback is passed only to the last step, so a
        // denial at either of the first two steps never calls it.
        requestCallPhone(callPhoneGranted -> {
            if (callPhoneGranted) {
                requestModifyAudio(modifyAudioGranted -> {
                    if (modifyAudioGranted) {
                        requestReadPhoneState(callback);
                    }
                });
            }
        });
    }

    private void requestCallPhone(final PermissionCallback callback) {
        requestPermission(callback, Manifest.permission.CALL_PHONE);
    }

    private void requestModifyAudio(final PermissionCallback callback) {
        requestPermission(callback, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    private void requestReadPhoneState(final PermissionCallback callback) {
        requestPermission(callback, Manifest.permission.READ_PHONE_STATE);
    }

    public void requestContacts(final PermissionCallback callback) {
        requestPermission(callback, Manifest.permission.READ_CONTACTS);
    }

    private void requestPermission(final PermissionCallback callback, String permission) {
        if (Dexter.isRequestOngoing()) return;

        Dexter.checkPermission(new PermissionListener(callback), permission);
    }

    /**
     * Turns Dexter's granted and denied events into true and false for the wrapped callback.
     */
    private class PermissionListener implements com.karumi.dexter.listener.single.PermissionListener {

        PermissionCallback callback;

        PermissionListener(final PermissionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPermissionGranted(com.karumi.dexter.listener.PermissionGrantedResponse response) {
            callback.onResult(true);
        }

        @Override
        public void onPermissionDenied(com.karumi.dexter.listener.PermissionDeniedResponse response) {
            callback.onResult(false);
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            token.continuePermissionRequest();
        }
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
