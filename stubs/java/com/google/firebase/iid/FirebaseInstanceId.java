// Stand-in for Firebase's FirebaseInstanceId (a push service's identity): the token is a random one
// made on first request and kept until deleteInstanceId(); nothing reaches a network.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null)
            mToken = UUID.randomUUID().toString();
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
