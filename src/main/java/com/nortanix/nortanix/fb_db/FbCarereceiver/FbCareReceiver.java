/*
 * Reads and writes the current user's data under Carereceivers/{userId}, taking userId from
 * Preferences at each call. Instance methods create the profile, record caregiver links and push
 * location. Static methods push heart rate and steps, each throttled by a static timer. Only the
 * constructor creates those timers, so updateHr and updateSteps need at least one instance to have
 * been built first.
 */
package com.nortanix.nortanix.fb_db.FbCarereceiver;

import android.location.Location;
import android.support.annotation.NonNull;

import com.nortanix.nortanix.fb_db.BaseFirebase;
import com.nortanix.nortanix.timing.ElapsedTimer;
import com.nortanix.nortanix.util.Preferences;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class FbCareReceiver extends BaseFirebase {
    private static final String CARERECEIVERS = "Carereceivers";
    private static final String MY_CG = "CGs";
    private static final String PROFILE = "Profile";
    private static final String INFO = "Info";

    /**
     * Timers shared by the static update methods; every new instance replaces both with fresh
     * timers.
     */
    public static ElapsedTimer updateDelayHr;
    public static ElapsedTimer updateDelaySteps;

    public FbCareReceiver() {
        updateDelayHr = new ElapsedTimer();
        updateDelaySteps  = new ElapsedTimer();
    }

    private DatabaseReference getProfileRef(){
        return getRef().child(PROFILE);
    }
    private DatabaseReference getMyCaregiversRef(){
        return getRef().child(MY_CG);
    }

    @Override
    public DatabaseReference getRef(){
        return super.getRef().child(Preferences.userId.get());
    }

    /**
     * Reads the profile once. If it is missing, a profile with the user id, caregiver false and
     * the stored phone number is written, and the listener fires once that write succeeds.
     * Otherwise the listener gets the existing snapshot at once.
     */
    public void createDefaultProfileIfNotExists(OnSuccessListener listener){
        getProfileRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()){
                    ProfileModel profileModel = new ProfileModel();
                    profileModel.setId(Preferences.userId.get());
                    profileModel.setCaregiver(false);
                    profileModel.setPhoneNumber(Preferences.phoneNumber.get());
                    getProfileRef().setValue(profileModel).addOnSuccessListener(listener);
                }else {
                    listener.onSuccess(dataSnapshot);
                }
            }

            // A cancelled read does nothing, so the listener is not called in that case.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void addCaregivers(String caregiverId){
        getMyCaregiversRef().child(caregiverId).setValue(true);
    }

    /**
     * Latitude, longitude and altitude go out as three separate writes under Info; a null location
     * writes nothing.
     */
    public void updateLocation(Location location){
        if(location!=null) {
            getRefInfo().child("lat").setValue(location.getLatitude());
            getRefInfo().child("lng").setValue(location.getLongitude());
            getRefInfo().child("alt").setValue(location.getAltitude());
        }
    }

    /**
     * Writes only when the shared timer's checkLimit(10000L) allows it; readings in between are
     * dropped, not queued.
     */
    public static void updateHr(float heart){
        if(updateDelayHr.checkLimit(10000L)) {
            getRefInfo().child("hr").setValue(heart);
        }
    }

    /**
     * Builds Carereceivers/{userId}/Info from the database root, since a static method cannot use
     * the instance ref.
     */
    public static DatabaseReference getRefInfo(){
        return FirebaseDatabase.getInstance().getReference().child(CARERECEIVERS).child(Preferences.userId.get()).child(INFO);
    }

    public static void updateSteps(long steps){
        if(updateDelaySteps.checkLimit(10000L)) {
            getRefInfo().child("steps").setValue(steps);
        }
    }

    /**
     * Same path as getMyCaregiversRef, returned as a Query for callers that listen to or filter
     * the caregiver links.
     */
    public Query getMyCGsRef(){
        return getRef().child(MY_CG);
    }

    @Override
    public String getRoot() {
        return CARERECEIVERS;
    }
}
