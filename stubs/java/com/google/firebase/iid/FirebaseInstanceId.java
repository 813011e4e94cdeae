// Stand-in for Firebase's instance id, a push-messaging service that a device provides: it gives
// one random token for this install, kept while the process runs.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    public String getToken() {
        return token;
    }
}
