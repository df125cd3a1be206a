// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID):
// getInstance().getToken(). This device has no Play services, so there is never a push token and
// getToken answers null, as Firebase does before a token exists.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
