/*
 * Exercises PhoneLoginActivity's phone sign-in and its tap-activated gateway mode. Before each
 * test, Firebase auth is signed out and TestBackend.start() runs a local backend server on a free
 * port with the app pointed at it. A fresh login screen is then built, and the server is stopped
 * after the test. Sign-in tests type a number, request a code, fetch it with
 * SplashScreenActivityTest.lastCode() and verify it. Work that finishes off the main thread is
 * awaited with bounded loops of pollStep(). Results are then checked in Preferences, in the
 * started activity and in the profile read back from the database.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.fb_db.FbCarereceiver.ProfileModel;
import com.nortanix.nortanix.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J3 phone sign-in against the Firebase and backend stand-ins, and J4 technician (gateway) mode. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in start() and used by stop(). eachMistakeShowsItsMessage also stops it partway through.
     */
    private BackendStubServer backend;
    /**
     * Replaced by the gateway test when it builds new screens, so helpers always act on the latest
     * one.
     */
    private PhoneLoginActivity login;

    @Before
    public void start() throws Exception {
        FirebaseAuth.getInstance().signOut();
        // TestBackend.start() also replaces App.backendAdapter, so requests use the base URL of
        // the server just started.
        backend = TestBackend.start();
        login = Robolectric.buildActivity(PhoneLoginActivity.class, new Intent(app, PhoneLoginActivity.class)).setup().get();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void signInStoresTheUserWritesItsProfileAndOpensMain() {
        enter(R.id.field_phone_number, "2025550100");
        click(R.id.button_start_verification);
        assertEquals(app.getString(R.string.status_code_sent), text(R.id.detail_text));

        enter(R.id.field_verification_code, SplashScreenActivityTest.lastCode());
        click(R.id.button_verify_phone);
        // Verification ends in backend calls and a started screen that arrive asynchronously, so
        // this waits instead of reading the queue once.
        Intent main = awaitStartedActivity();

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Both the caregiver id and the user id hold the Firebase uid.
        assertEquals(uid, Preferences.CAREGIVER_ID.get());
        assertEquals(uid, Preferences.userId.get());
        assertEquals("+12025550100", Preferences.PHONE_NUMBER.get());
        assertNotNull(Preferences.FIREBASE_TOKEN.get());
        assertTrue(Preferences.LOGGED_IN.get());
        // A signed-in phone user is no gateway.
        assertFalse(Preferences.loggedInPref.get());

        // The profile is written under Carereceivers/<uid>/Profile. read() returns null if the
        // listener has not fired, and this line would then fail.
        ProfileModel profile = read("Carereceivers/" + uid + "/Profile").getValue(ProfileModel.class);
        assertEquals(uid, profile.getId());
        assertEquals("+12025550100", profile.getPhoneNumber());
        assertFalse(profile.isCaregiver());
    }

    @Test
    public void eachMistakeShowsItsMessage() {
        // With no number typed, the field gets the invalid_phone error.
        click(R.id.button_start_verification);
        assertEquals(app.getString(R.string.invalid_phone), ((EditText) login.findViewById(R.id.field_phone_number)).getError().toString());

        enter(R.id.field_phone_number, "2025550101");
        click(R.id.button_start_verification);
        // Verifying with an empty code sets the error on the code field.
        click(R.id.button_verify_phone);
        assertEquals("Cannot be empty.", ((EditText) login.findViewById(R.id.field_verification_code)).getError().toString());

        String code = SplashScreenActivityTest.lastCode();
        // Picks a code that surely differs from the real one. If the real code is 000000 it types
        // 000001; for a real code such as 123456 it types 000000.
        enter(R.id.field_verification_code, code.equals("000000") ? "000001" : "000000");
        click(R.id.button_verify_phone);
        assertEquals(app.getString(R.string.status_sign_in_failed), text(R.id.detail_text));
        // A wrong code leaves no Firebase user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The right code with the backend gone: Firebase signs in, the backend sign-in fails.
        backend.stop();
        enter(R.id.field_verification_code, code);
        click(R.id.button_verify_phone);
        // Waits for up to 250 steps, at least 5 s of sleeping, until the message appears anywhere
        // in the window. shows() searches the whole view tree, so this does not depend on which
        // view displays it.
        for (int i = 0; i < 250 && !shows(login.getWindow().getDecorView(), app.getString(R.string.cannot_connect_to_server)); i++) {
            pollStep();
        }
        assertTrue(shows(login.getWindow().getDecorView(), app.getString(R.string.cannot_connect_to_server)));
        // A failed backend sign-in stores no caregiver id and keeps the screen open.
        assertNull(Preferences.CAREGIVER_ID.get());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aTokenRefreshLostToTheNetworkShowsTheFailure() {
        enter(R.id.field_phone_number, "2025550102");
        click(R.id.button_start_verification);
        enter(R.id.field_verification_code, SplashScreenActivityTest.lastCode());
        // performClick is called directly instead of click(), which would drain the looper and let
        // the refresh run before the network is removed.
        login.findViewById(R.id.button_verify_phone).performClick();
        // The network drops right after the sign-in, before the token refresh.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(login.getWindow().getDecorView(), app.getString(R.string.cannot_connect_to_server)));
        // The refresh failed, so no token was stored.
        assertNull(Preferences.FIREBASE_TOKEN.get());
        assertFalse(login.isFinishing());
    }

    @Test
    public void eightTapsMakeAGatewayAndTheBoxNotificationEndsIt() {
        assertEquals(View.INVISIBLE, login.findViewById(R.id.boxNotification).getVisibility());
        List<String> toasts = new ArrayList<>();
        // Only taps that raised the toast count add an entry, so taps without a toast leave the
        // list unchanged. Eight taps must yield exactly these four messages.
        for (int tap = 1; tap <= 8; tap++) {
            click(R.id.fullscreen_content);
            if (ShadowToast.shownToastCount() > toasts.size()) {
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(java.util.Arrays.asList("You are 3 steps from technician mode", "You are 2 steps from technician mode",
                "You are 1 steps from technician mode", "This is a Gateway now"), toasts);
        // Gateway mode sets both the static App.loggedIn and the stored loggedInPref.
        assertTrue(App.loggedIn);
        assertTrue(Preferences.loggedInPref.get());
        // These three views are shown only in gateway mode.
        for (int id : new int[]{R.id.skip_button, R.id.skip_all_button, R.id.boxNotification}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }

        // Tapping the box notification turns gateway mode off and hides skip again.
        click(R.id.boxNotification);
        assertEquals("This is no longer a Gateway", ShadowToast.getTextOfLatestToast());
        assertFalse(App.loggedIn);
        assertFalse(Preferences.loggedInPref.get());
        assertEquals(View.GONE, login.findViewById(R.id.skip_button).getVisibility());

        // A new screen in gateway mode: skip opens the main screen; skip-all also skips the login at start.
        App.getInstance().setLoggedIn(true);
        login = Robolectric.buildActivity(PhoneLoginActivity.class, new Intent(app, PhoneLoginActivity.class)).setup().get();
        click(R.id.skip_button);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Skip leaves SHOW_LOGIN true and skipLogin false. Skip-all sets skipLogin and finishes
        // the screen.
        assertTrue(Preferences.SHOW_LOGIN.get());
        assertFalse(Preferences.skipLogin.get());
        login = Robolectric.buildActivity(PhoneLoginActivity.class, new Intent(app, PhoneLoginActivity.class)).setup().get();
        click(R.id.skip_all_button);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.skipLogin.get());
        assertTrue(login.isFinishing());
    }

    private void enter(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Draining the looper after the click runs the work the click handler posted before the next
     * assertion.
     */
    private void click(int id) {
        login.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Waits (bounded) for the backend calls on OkHttp's threads and the screen they start. */
    private Intent awaitStartedActivity() {
        for (int i = 0; i < 250; i++) {
            pollStep();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("no screen started");
    }

    /**
     * The idle delivers work that background threads have posted to the main thread so far, and
     * the sleep gives those threads time to post more.
     */
    private static void pollStep() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of a silently shortened wait.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose full text equals the given string.
     * EditText is a TextView, so typed text matches too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null if the listener has not been called by the end of the idle.
     */
    private static DataSnapshot read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return snapshot[0];
    }
}
