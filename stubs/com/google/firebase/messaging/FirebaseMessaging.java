// Stand-in for Firebase Cloud Messaging (the real library needs a Firebase project and server): topics are kept in memory; no server sends.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void; the library returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
