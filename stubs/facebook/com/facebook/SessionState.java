package com.facebook;

/** Plain stand-in for the Facebook SDK 3 session states the app reads. */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
