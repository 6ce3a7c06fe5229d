package com.nortanix.nortanix.fb_db.FbCarereceiver;

import android.location.Location;
import android.support.annotation.NonNull;

import com.nortanix.nortanix.fb_db.BaseFirebase;
import com.nortanix.nortanix.timing.ElapsedTimer;
import com.nortanix.nortanix.util.Preferences;
import com.google.android.gms.e.e;
import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;
import com.google.firebase.a.d_2;
import com.google.firebase.a.f_2;
import com.google.firebase.a.k;
import com.google.firebase.a.n;

/**
 * Records live under Carereceivers, keyed by the current user's id.
 */
public class FbCareReceiver extends BaseFirebase {
    private static final String CARERECEIVERS = "Carereceivers";
    private static final String MY_CG = "CGs";
    private static final String PROFILE = "Profile";
    private static final String INFO = "Info";

    /**
     * Static so the static updateHr and updateSteps can rate-limit. Every new instance replaces
     * both timers.
     */
    public static ElapsedTimer updateDelayHr;
    public static ElapsedTimer updateDelaySteps;

    public FbCareReceiver() {
        updateDelayHr = new ElapsedTimer();
        updateDelaySteps  = new ElapsedTimer();
    }

    private d_2 getProfileRef(){
        return getRef().a(PROFILE);
    }
    private d_2 getMyCaregiversRef(){
        return getRef().a(MY_CG);
    }

    /**
     * Appends Preferences.userId on every call, so all paths follow the user id current at that
     * moment. The base ref stays at the root.
     */
    @Override
    public d_2 getRef(){
        return super.getRef().a(Preferences.userId.get());
    }

    /**
     * Writes a default non-caregiver profile only when the read finds none. Otherwise the existing
     * snapshot goes to the listener.
     */
    public void createDefaultProfileIfNotExists(e listener){
        getProfileRef().a(new n() {
            @Override
            public void onDataChange(@NonNull a_2 dataSnapshot) {
                if(!dataSnapshot.a()){
                    ProfileModel profileModel = new ProfileModel();
                    profileModel.setId(Preferences.userId.get());
                    profileModel.setCaregiver(false);
                    profileModel.setPhoneNumber(Preferences.phoneNumber.get());
                    getProfileRef().a(profileModel).a(listener);
                }else {
                    listener.a(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(@NonNull b_2 databaseError) {

            }
        });
    }

    public void addCaregivers(String caregiverId){
        getMyCaregiversRef().a(caregiverId).a(Boolean.valueOf(true));
    }

    /**
     * A null location is ignored. The three coordinates go out as separate writes.
     */
    public void updateLocation(Location location){
        if(location!=null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            double alt = location.getAltitude();

            getRefInfo().a("lat").a(Double.valueOf(lat));
            getRefInfo().a("lng").a(Double.valueOf(lng));
            getRefInfo().a("alt").a(Double.valueOf(alt));
        }
    }

    /**
     * Writes only when updateDelayHr.checkLimit(10000L) passes. Readings in between are dropped,
     * not queued.
     */
    public static void updateHr(float heart){
        if(updateDelayHr.checkLimit(10000L)) {
            getRefInfo().a("hr").a(Float.valueOf(heart));
        }
    }

    /**
     * Uses no instance state, so static callers can use it. It reads Preferences.userId on each
     * call.
     */
    public static d_2 getRefInfo(){
        return f_2.a().b().a(CARERECEIVERS).a(Preferences.userId.get()).a(INFO);
    }

    /**
     * Gated the same way as updateHr, but with its own timer.
     */
    public static void updateSteps(long steps){
        if(updateDelaySteps.checkLimit(10000L)) {
            getRefInfo().a("steps").a(Long.valueOf(steps));
        }
    }

    public k getMyCGsRef(){
        return getRef().a(MY_CG);
    }

    @Override
    public String getRoot() {
        return CARERECEIVERS;
    }
}
