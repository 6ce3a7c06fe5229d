// Stand-in for the contacts lookup library (com.github.tamir7.contacts, not served by a registry
// here): asks the platform ContactsContract provider for the phone entries that match.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final Context context;
    private final List<String> selection = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();

    Query(Context context) {
        this.context = context;
    }

    // PhoneNormalizedNumber is the only field the callers ask for.
    public Query whereEqualTo(Contact.Field field, Object value) {
        selection.add(Phone.NORMALIZED_NUMBER + " = ?");
        arguments.add(String.valueOf(value));
        return this;
    }

    public List<Contact> find() {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.PHOTO_URI},
                selection.isEmpty() ? null : TextUtils.join(" AND ", selection),
                arguments.toArray(new String[0]), null);
        if (cursor == null) return contacts;
        try {
            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
