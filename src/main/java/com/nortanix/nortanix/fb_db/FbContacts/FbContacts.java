/*
 * Reads and updates contact request records stored under ContactRequests, keyed first by cgId and
 * then by phone number. Both operations do a single read of the node that
 * getReferenceByPhoneNumber returns. answerRequest then writes the whole record back with a new
 * state, while getContactRequest hands the record, or null, to an OnResult callback. Cancelled
 * reads are dropped, so no callback runs then.
 */
package com.nortanix.nortanix.fb_db.FbContacts;

import android.support.annotation.NonNull;

import com.nortanix.nortanix.fb_db.BaseFirebase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class FbContacts extends BaseFirebase {
    @Override
    public String getRoot() {
        return "ContactRequests";
    }


    /**
     * If no record exists at the path, nothing is written and onSuccessListener is never called.
     * The read model is written back whole, so only requestState changes.
     */
    public void answerRequest(final String cgId, final String toPhoneNumber, final CrRequestState state, OnSuccessListener onSuccessListener){
        getReferenceByPhoneNumber(cgId, toPhoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    FbContactModel model = dataSnapshot.getValue(FbContactModel.class)
                            .setStatus(state);
                    getReferenceByPhoneNumber(cgId, toPhoneNumber).setValue(model).addOnSuccessListener(onSuccessListener);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    public void getContactRequest(final String cgId, String phoneNumber, final OnResult onResult){
        getReferenceByPhoneNumber(cgId, phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    FbContactModel model = dataSnapshot.getValue(FbContactModel.class);
                    onResult.onResult(model);
                }else{
                    // A missing record is reported as null, so OnResult implementations must check
                    // for it.
                    onResult.onResult(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Both arguments are used as child keys as given; cgId "a" and phone "123" resolve to
     * ref/a/123.
     */
    public DatabaseReference getReferenceByPhoneNumber(String cgId, String phoneNumber){
        return this.ref.child(cgId).child(phoneNumber);
    }

    public interface OnResult{
        void onResult(FbContactModel model);
    }
}
