/*
 * Maps stored integer request states to named values; getStatus scans every constant and returns
 * NONE for any number that matches none of them, so 7 becomes NONE.
 */
package com.nortanix.nortanix.fb_db.FbContacts;

public enum CrRequestState{
    REJECTED(-1), NONE(0), PENDING(1), APPROVED(2), IGNORED(3);

    public int state;
    CrRequestState(int state){
        this.state = state;
    }

    public static CrRequestState getStatus(int state){
        for (CrRequestState status :
                CrRequestState.values()) {
            if(status.state == state){
                return status;
            }
        }
        return CrRequestState.NONE;
    }
}
