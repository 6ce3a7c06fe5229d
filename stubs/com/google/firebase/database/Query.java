// Stand-in for Firebase Realtime Database's Query (no registry serves Firebase): reads of one path
// of the in-memory tree, delivered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onDataChange(new DataSnapshot(key, FirebaseDatabase.read(path))));
    }
}
