/*
 * Drives AcceptActivity through the link its manifest filter accepts, using Firebase auth and
 * database plus a contacts provider that setUp registers. Each test signs in or stays signed out
 * and writes a request under ContactRequests/<key>/<ME>. It then opens the link with open() and
 * reads paths back with read() to see what the yes, no and ignore buttons wrote. setUp must run
 * before each test: it resets Dexter, registers the provider, grants READ_CONTACTS and clears auth
 * and the whole database. idle() drains the main looper after each asynchronous step so callbacks
 * have run before anything is asserted.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.fb_db.FbContacts.CrRequestState;
import com.nortanix.nortanix.fb_db.FbContacts.FbContactModel;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AcceptActivityTest {
    /**
     * Number of the signed-in addressee. It is the last segment of each request path, and the
     * link's "to" parameter carries it without the leading '+'.
     */
    private static final String ME = "+15550100";
    /**
     * Sender number: it is stored in each request model and matched by ContactsProvider, and the
     * link's "from" parameter carries it without the '+'.
     */
    private static final String CAREGIVER = "+15550111";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's contacts: one person, Dana, with the caregiver's number. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Returning true reports the provider as loaded, so the resolver will route queries to it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever columns the caller asked for, and addRow needs exactly one
            // value per column. So the matching row fits a two-column projection, with the name in
            // the first column and null in the second.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a lookup whose single argument is exactly CAREGIVER finds a contact. Any other
            // number, such as +15550122 in the ignored-request case, gets an empty cursor, and the
            // title then shows the bare number.
            if (args != null && args.length == 1 && args[0].equals(CAREGIVER)) {
                cursor.addRow(new Object[]{"Dana", null});
            }
            return cursor;
        }

        // Nothing else is asked of the contacts.
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Each test is a new process for the app: Dexter starts over with this one's context.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        // Clearing the static instance lets the next line's initialize build a new one instead of
        // reusing the previous test's.
        dexter.set(null, null);
        Dexter.initialize(app);
        // Registering under ContactsContract.AUTHORITY sends the activity's contact lookups to
        // ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // With the permission held up front, Dexter's screen, if open() has to run it, finds
        // nothing left to ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Signing out and removing the database root mean no user and no request from an earlier
        // test can satisfy this test's lookups.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    /**
     * read(), open() and the click steps count on this to run queued listener callbacks before
     * they check results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in with the phone number the way the sign-in screen does, with the code the stand-in sends. */
    private void signIn(String number) {
        SplashScreenActivityTest.signInToFirebase(number);
        // Later paths under Caregivers and Carereceivers are built from this uid. getCurrentUser()
        // returns null, and this line throws, if the sign-in has not completed.
        Preferences.userId.set(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /**
     * The one-element array lets the anonymous listener hand back its value. The result is null
     * when nothing is stored at the path or the listener has not fired by the end of idle().
     * Numbers come back as Long, which is why callers compare request states as (long).
     */
    private static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * The key also names the caregiver side: after an accept, the test expects
     * Caregivers/<key>/CRs/<uid>.
     */
    private static void request(String key, CrRequestState state) {
        db("ContactRequests/" + key + "/" + ME).setValue(new FbContactModel().setPhoneNumber(CAREGIVER).setStatus(state));
    }

    /** Opens the link as the system does: resolved through the manifest's filter. */
    private AcceptActivity open(String key, String from) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://nortanix.example.com/request?key=" + key + "&from=" + from + "&to=" + ME.substring(1)));
        // Resolving the intent first proves that the manifest filter routes this URI to
        // AcceptActivity, so a changed filter fails here instead of being skipped by the direct
        // build below.
        assertEquals(AcceptActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AcceptActivity activity = Robolectric.buildActivity(AcceptActivity.class, intent).setup().get();
        idle();
        // Only the next started activity is examined. If it is Dexter's permission screen, it is
        // run so that Dexter's pending check completes and the activity can go on to the contact
        // lookup.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            // Dexter's screen asks for the contacts permission; it is granted already.
            Robolectric.buildActivity(DexterActivity.class, next).setup();
            idle();
        }
        return activity;
    }

    private static String title(AcceptActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void acceptingARequestFromAContactLinksBothSidesAndOpensMain() {
        signIn(ME);
        request("cg1", CrRequestState.PENDING);
        AcceptActivity activity = open("cg1", CAREGIVER.substring(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        // The title is the contact's name, a newline, then the question string. The name comes
        // from ContactsProvider because the sender number matches CAREGIVER.
        assertEquals("Dana\n" + app.getString(R.string.want_to_be_your_cg), title(activity));

        activity.findViewById(R.id.yes).performClick();
        idle();
        String me = Preferences.userId.get();
        // Accepting writes true on both sides of the link and marks the request APPROVED, then
        // starts MainActivity and finishes.
        assertEquals(true, read("Caregivers/cg1/CRs/" + me));
        assertEquals(true, read("Carereceivers/" + me + "/CGs/cg1"));
        assertEquals((long) CrRequestState.APPROVED.state, read("ContactRequests/cg1/" + ME + "/requestState"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyOpenRequestsToTheSignedInAddresseeShow() {
        // Traced cases in order: signed out gives "You must log in". A different signed-in number
        // gives "This message is not for you" even though no request exists yet, so the addressee
        // check comes first. A missing key or an APPROVED or REJECTED request gives "Not
        // Available".
        assertClosedWith("You must log in", "cg1");
        signIn("+15550199");
        assertClosedWith("This message is not for you", "cg1");
        // Signing out first makes signIn(ME) start from no user.
        FirebaseAuth.getInstance().signOut();
        signIn(ME);
        assertClosedWith("Not Available", "none");
        request("approved", CrRequestState.APPROVED);
        assertClosedWith("Not Available", "approved");
        request("rejected", CrRequestState.REJECTED);
        assertClosedWith("Not Available", "rejected");

        // An ignored request can still be answered; a sender not in the contacts shows as a number.
        request("ignored", CrRequestState.IGNORED);
        AcceptActivity activity = open("ignored", "15550122");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        assertEquals("+15550122\n" + app.getString(R.string.want_to_be_your_cg), title(activity));
    }

    /**
     * Every closed case is opened with the same sender, so only the key and the sign-in state
     * decide the message.
     */
    private void assertClosedWith(String message, String key) {
        AcceptActivity activity = open(key, CAREGIVER.substring(1));
        assertTrue(activity.isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectRemovesTheRequestAndIgnoreMarksIt() {
        signIn(ME);
        request("cg1", CrRequestState.PENDING);
        // Two separate keys let the ignore step still find a pending request after the reject step
        // has deleted the first one.
        request("cg2", CrRequestState.PENDING);

        AcceptActivity activity = open("cg1", CAREGIVER.substring(1));
        activity.findViewById(R.id.no).performClick();
        idle();
        // Rejecting deletes the whole ContactRequests/<key> node, not just the state field.
        assertNull(read("ContactRequests/cg1"));
        assertTrue(activity.isFinishing());

        activity = open("cg2", CAREGIVER.substring(1));
        activity.findViewById(R.id.ignore).performClick();
        idle();
        assertEquals((long) CrRequestState.IGNORED.state, read("ContactRequests/cg2/" + ME + "/requestState"));
        // Ignoring changes only the state: no caregiver link is written for the user.
        assertNull(read("Carereceivers/" + Preferences.userId.get() + "/CGs"));
        assertTrue(activity.isFinishing());
    }
}
