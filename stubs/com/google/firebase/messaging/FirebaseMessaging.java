/*
 * Stand-in for the push client: no push server here, so it keeps the topics subscribed to and logs
 * each new one.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Accepts any topic, while the real client throws on invalid names.
     */
    public void subscribeToTopic(String topic) {
        if (topics.add(topic)) {
            Log.d("FirebaseMessaging", "subscribed to " + topic);
        }
    }
}
