/*
 * Tests that constructing a PhoneCallStarter reads the signed-in user's caregivers from the
 * Firebase database and calls one of them. The first test seeds two caregivers with numbers and
 * grants permissions. It then steps through Dexter's permission screens until the call intent
 * appears, expecting the first caregiver's number and the speaker switched on a second later. The
 * second test leaves the first caregiver without a profile and expects no activity to start.
 */
package com.nortanix.nortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.karumi.dexter.DexterActivity;
import com.nortanix.nortanix.fb_db.FbCarereceiver.ProfileModel;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallStarterTest {

    @Test
    public void callsTheFirstCaregiversNumberWithTheSpeakerOn() {
        Application app = RuntimeEnvironment.getApplication();
        // userId is the same entry as CAREGIVER_ID, and the paths below use this id as the care
        // receiver's key.
        Preferences.userId.set("uid15550100");
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("Carereceivers/uid15550100/CGs/cgA").setValue(true);
        root.child("Carereceivers/uid15550100/CGs/cgB").setValue(true);
        root.child("Caregivers/cgA/Profile").setValue(new ProfileModel().setCaregiver(true).setPhoneNumber("+15550111"));
        root.child("Caregivers/cgB/Profile").setValue(new ProfileModel().setCaregiver(true).setPhoneNumber("+15550122"));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_PHONE_STATE);

        new PhoneCallStarter();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is already in-call before the main looper has run any lookup callback.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        Intent next;
        // Dexter's screen checks each of the three permissions in turn; the user granted them.
        while ((next = nextStarted(app)) != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            // Each Dexter screen is set up so it can check its permission and finish; the loop
            // ends at the first started intent that is not Dexter's.
            Robolectric.buildActivity(DexterActivity.class, next).setup();
        }
        assertEquals(Intent.ACTION_CALL, next.getAction());
        // cgA's number is dialled, not cgB's: the first caregiver in the CGs list is called.
        assertEquals("tel:+15550111", next.getDataString());
        assertFalse(audio.isSpeakerphoneOn());
        // The speaker is still off right after the call starts and turns on only after main-looper
        // time passes; one second is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void aCaregiverWithoutAProfileEndsTheLookupWithoutACall() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.userId.set("uid15550100");
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Wipes data left by the other test, so cgA has no profile at all.
        root.removeValue();
        root.child("Carereceivers/uid15550100/CGs/cgA").setValue(true);
        root.child("Carereceivers/uid15550100/CGs/cgB").setValue(true);
        root.child("Caregivers/cgB/Profile").setValue(new ProfileModel().setCaregiver(true).setPhoneNumber("+15550122"));

        new PhoneCallStarter();
        // No call and no permission screen follow, even though cgB has a number.
        assertNull(nextStarted(app));
    }

    private static Intent nextStarted(Application app) {
        // Idling first lets posted database callbacks and activity starts run before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
