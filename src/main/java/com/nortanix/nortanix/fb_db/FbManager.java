/*
 * Groups the care-receiver, caregiver and contacts helpers into account actions: creating the
 * receiver profile, linking with a caregiver, answering contact requests and logging out. A link
 * is written on both sides so each party lists the other.
 */
package com.nortanix.nortanix.fb_db;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.fb_db.FbContacts.CrRequestState;
import com.nortanix.nortanix.fb_db.FbContacts.FbContacts;
import com.nortanix.nortanix.util.Preferences;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;

public class FbManager {
    final FbCareReceiver carereceiver;
    final FbCaregiver caregiver;
    final FbContacts fbContacts;

    public FbManager(FbCareReceiver carereceiver, FbCaregiver caregiver, FbContacts fbContacts) {
        this.carereceiver = carereceiver;
        this.caregiver = caregiver;
        this.fbContacts = fbContacts;
    }

    public void createCR(OnSuccessListener listener){
        carereceiver.createDefaultProfileIfNotExists(listener);
    }

    public void logout(){
        // Clears local preferences first, then signs out of Firebase Authentication.
        Preferences.clear();
        FirebaseAuth.getInstance().signOut();
    }

    public void connectWithCaregiver(String caregiverId){
        // Writes the receiver under the caregiver's CRs and the caregiver under the receiver's
        // CGs; the two writes are separate and neither is waited on.
        caregiver.addCarereceiver(caregiverId);
        carereceiver.addCaregivers(caregiverId);
    }

    public void acceptCgRequest(String contactReferenceId, String phoneNumber, OnSuccessListener listener) {
        // Links first, then marks the request APPROVED; only answerRequest receives the listener,
        // so it does not wait for the link writes.
        connectWithCaregiver(contactReferenceId);
        fbContacts.answerRequest(contactReferenceId, phoneNumber, CrRequestState.APPROVED, listener);
    }

    public void rejectCgRequest(String contactReferenceId, String phoneNumber, OnSuccessListener listener){
        // Rejecting deletes the request entry outright, while ignoring keeps it with IGNORED
        // state, so only an ignored request leaves a record.
        fbContacts.getReferenceByPhoneNumber(contactReferenceId, phoneNumber).removeValue().addOnSuccessListener(listener);
    }

    public void ignoreAndBlockCgRequest(String contactReferenceId, String phoneNumber, OnSuccessListener listener){
        fbContacts.answerRequest(contactReferenceId, phoneNumber, CrRequestState.IGNORED, listener);
    }

    public void getRequestContact(String contactReferenceId, String phoneNumber, FbContacts.OnResult result){
        fbContacts.getContactRequest(contactReferenceId, phoneNumber, result);
    }

}
