package com.nortanix.nortanix.support;

import android.Manifest;

import com.karumi.dexter.a.c_2;
import com.karumi.dexter.b_2;
import com.karumi.dexter.h;
import com.karumi.dexter.j;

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
        // When this check holds, the method returns without calling the callback.
        if (b_2.a()) return;

        b_2.a(
                new com.karumi.dexter.a.a.b_2() {
                    @Override
                    public void a(h multiplePermissionsReport) {
                        // A single result covers both storage permissions together.
                        if (multiplePermissionsReport.c()) {
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void a(List<c_2> list, j permissionToken) {
                        permissionToken.a();
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The three permissions are requested in turn, each only after the previous one is granted.
     * Only the last result reaches the callback, so an earlier denial means it is never called.
     */
    public void requestCallPermissions(final PermissionCallback callback) {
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
        // When this check holds, the method returns and the callback is never called.
        if (b_2.a()) return;

        b_2.a(new PermissionListener(callback), permission);
    }

    /**
     * Each request gets its own listener wrapping the caller's callback; one outcome reports true,
     * another false.
     */
    private class PermissionListener implements com.karumi.dexter.a.b.a_2 {

        PermissionCallback callback;

        PermissionListener(final PermissionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void a(com.karumi.dexter.a.b_2 response) {
            callback.onResult(true);
        }

        @Override
        public void a(com.karumi.dexter.a.a_2 response) {
            callback.onResult(false);
        }

        @Override
        public void a(c_2 permission, j token) {
            token.a();
        }
    }

    /**
     * Receives the outcome of a permission request.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
