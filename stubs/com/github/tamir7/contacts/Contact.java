// Stand-in for the contacts lookup library (com.github.tamir7.contacts, not served by a registry
// here): one contact found by a query.
package com.github.tamir7.contacts;

public class Contact {

    public enum Field {
        PhoneNormalizedNumber
    }

    private final String displayName;
    private final String photoUri;

    Contact(String displayName, String photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
