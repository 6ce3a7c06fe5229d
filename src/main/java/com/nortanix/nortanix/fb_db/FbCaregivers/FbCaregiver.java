/*
 * Writes and reads caregiver entries under the Caregivers node, keyed by caregiver id.
 */
package com.nortanix.nortanix.fb_db.FbCaregivers;

import com.nortanix.nortanix.fb_db.BaseFirebase;
import com.nortanix.nortanix.util.Preferences;
import com.google.firebase.database.DatabaseReference;

public class FbCaregiver extends BaseFirebase{
    private static final String CAREGIVERS = "Caregivers";
    private static final String MY_CRS = "CRs";
    private static final String PROFILE = "Profile";

    public FbCaregiver() {
    }

    /**
     * Stores true at Caregivers/{caregiverId}/CRs/{userId}, with userId read from Preferences;
     * repeating the call rewrites the same value.
     */
    public void addCarereceiver(String caregiverId){
        ref.child(caregiverId).child(MY_CRS).child(Preferences.userId.get()).setValue(true);
    }

    public DatabaseReference getProfileRef(String caregiverId){
        // Only builds the path Caregivers/{caregiverId}/Profile; nothing is read here.
        return getRef().child(caregiverId).child(PROFILE);
    }

    @Override
    public String getRoot() {
        return CAREGIVERS;
    }
}
