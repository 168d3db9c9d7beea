// Stand-in for the Facebook Android SDK 3.x class com.facebook.SessionState (no registry serves the SDK).
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED, CLOSED_LOGIN_FAILED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
