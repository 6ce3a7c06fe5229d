/*
 * Tests the launcher activity, which fades in, asks for permissions through Dexter, and then
 * starts the phone login or the main screen, or shows an error and finishes. route() builds the
 * activity from a launcher intent and lets the clock pass the fade-in. answer() then stands in for
 * the user on each DexterActivity, granting or denying, and returns the class of the next app
 * screen started. State shared across steps is the current splash, the list of permissions asked,
 * and static Dexter, Firebase and Preferences state that @Before resets. signInToFirebase and
 * lastCode are package-visible so other activity tests can sign a user in.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J2: the launcher activity fades in, asks location then storage through Dexter, then routes. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SplashScreenActivity splash;
    /**
     * Holds one entry per permission request, in the order Dexter asked; the permissions of a
     * single request are joined with "+".
     */
    private final List<String> asked = new java.util.ArrayList<>();

    @Before
    public void ordinaryDevice() {
        // Each test is a new process: Dexter keeps its instance (and the App it was given) per process.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        Dexter.initialize(app);
        // Every test starts signed out.
        FirebaseAuth.getInstance().signOut();
        // A gateway id the splash accepts; eachRouteOnItsCondition shows that another value is
        // refused.
        Preferences.gatewayIdPref.set("a45e0b000001");
    }

    @Test
    public void newUserGetsPermissionsAskedThenPhoneLogin() {
        assertEquals(PhoneLoginActivity.class.getName(), route());
        // Location is asked alone first, then both storage permissions in a single request.
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE+android.permission.WRITE_EXTERNAL_STORAGE"), asked);
        // With both granted, the flag is stored and the splash stays open while the login screen
        // starts.
        assertTrue(Preferences.permissionsGranted.get());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void eachRouteOnItsCondition() {
        Preferences.gatewayIdPref.set("020000000000");
        // A refused gateway id starts no screen and shows a toast and a dialog; dismissing the
        // dialog finishes the splash.
        assertNull(route());
        assertEquals(app.getString(R.string.no_mac_addrs), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        Preferences.gatewayIdPref.set("a45e0b000001");
        // skipLogin goes straight to the main screen; it is reset so the later routes are not
        // affected.
        Preferences.skipLogin.set(true);
        assertEquals(MainActivity.class.getName(), route());
        Preferences.skipLogin.set(false);

        // Gateway (technician) mode: the main screen only with a stored user id.
        App.getInstance().setLoggedIn(true);
        // Logged in but without a user id, the route still goes to login.
        assertEquals(PhoneLoginActivity.class.getName(), route());
        Preferences.userId.set("uid15550100");
        assertEquals(MainActivity.class.getName(), route());
        App.getInstance().setLoggedIn(false);

        // Outside that mode, the route depends only on whether Firebase has a current user.
        assertEquals(PhoneLoginActivity.class.getName(), route());
        signInToFirebase("+15550100");
        assertEquals(MainActivity.class.getName(), route());
    }

    @Test
    public void refusingAPermissionFinishes() {
        // Denying the first request stops after one ask and finishes the splash.
        assertNull(route(false));
        assertEquals(1, asked.size());
        assertTrue(splash.isFinishing());

        asked.clear();
        // Allowing location but denying storage asks twice, finishes, and leaves the granted flag
        // false.
        assertNull(route(true, false));
        assertEquals(2, asked.size());
        assertTrue(splash.isFinishing());
        assertFalse(Preferences.permissionsGranted.get());
    }

    /** Starts the splash as the launcher does, lets the fade-in end and answers "allow" to both requests. */
    private String route(boolean... answers) {
        splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // idleFor moves the looper clock forward, so callbacks delayed by up to 2500 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // With no answers given, both requests are allowed.
        return answer(answers.length == 0 ? new boolean[]{true, true} : answers);
    }

    /**
     * Creates each DexterActivity that Dexter starts and answers its permission request (when it
     * has to ask) as the user would; returns the app screen started next, or null.
     */
    private String answer(boolean... answers) {
        // Each answer corresponds to one DexterActivity that is expected to start, in order.
        for (boolean allow : answers) {
            Intent intent = nextScreen();
            assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
            Activity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            if (request != null) {
                asked.add(String.join("+", request.requestedPermissions));
                if (allow) {
                    // The grant is made on the application shadow before the result is delivered,
                    // so later permission checks agree with the answer.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The result is handed straight to the DexterActivity, since no system permission
                // dialog is shown here.
                dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Idling lets Dexter's listener run, which starts either the next request screen or
            // the app screen that answer() reads at the end.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = nextScreen();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The next activity started, past the platform's own permission screens. */
    private Intent nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Intents without a component are taken off the queue and skipped; null means nothing else
        // was started.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Signs a user in to the Firebase stand-in with the code it logs. */
    static void signInToFirebase(String number) {
        // A one-element array lets the anonymous callback pass the verification id back out.
        String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        // Idling runs onCodeSent before its id is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The credential pairs the verification id with the code taken from the log; callers then
        // read the current user directly.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], lastCode()));
    }

    static String lastCode() {
        String code = null;
        // Each message's last space-separated word replaces the previous one, so the code from the
        // most recent log entry wins; the result is null if the tag logged nothing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthStandIn")) {
            code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        return code;
    }
}
