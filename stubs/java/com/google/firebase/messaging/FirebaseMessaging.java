// Stand-in for Firebase Cloud Messaging, a push-messaging service that a device provides: it
// records the topics subscribed to, and delivers no messages.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instancia = new FirebaseMessaging();
    public final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
