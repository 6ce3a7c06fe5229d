/*
 * Holds one contact request as it is read from and written to the database. Each setter returns
 * this so calls can chain, as answerRequest does with setStatus.
 */
package com.nortanix.nortanix.fb_db.FbContacts;

public class FbContactModel {

    String phoneNumber;
    long date;
    /**
     * Kept as the raw int. getStatusType converts it through CrRequestState.getStatus, so an
     * unknown number reads back as NONE.
     */
    int requestState;

    public FbContactModel(){} //Need for deserialisation

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public FbContactModel setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public long getDate() {
        return date;
    }

    public FbContactModel setDate(long date) {
        this.date = date;
        return this;
    }

    public int getRequestState() {
        return requestState;
    }

    public FbContactModel setRequestState(int requestState) {
        this.requestState = requestState;
        return this;
    }


    public CrRequestState getStatusType() {
        return CrRequestState.getStatus(requestState);
    }

    /**
     * Stores the enum's int code, so APPROVED stores 2.
     */
    public FbContactModel setStatus(CrRequestState state){
        this.requestState = state.state;
        return this;
    }
}
