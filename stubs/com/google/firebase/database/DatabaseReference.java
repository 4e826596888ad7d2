// Stand-in for Firebase Realtime Database's reference (not served here): one path of the in-memory store.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Returns void; the library returns a Task.
     */
    public void setValue(Object value) {
        database.values.put(path, value);
    }
}
