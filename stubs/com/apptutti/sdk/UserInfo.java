package com.apptutti.sdk;

/** Stand-in for the Apptutti SDK: no ad network, no payment, just enough for the app to run. */
public class UserInfo {
    private final String userId;

    UserInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
