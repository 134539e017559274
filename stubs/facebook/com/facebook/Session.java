/*
 * Opens at once and calls the callback synchronously, unlike the SDK, which first goes through
 * log-in; saveSession ignores its bundle, and onActivityResult always returns false.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * Plain stand-in for the Facebook SDK 3 session (a sign-in service that can't be had here), with
 * only the members the app calls: log-in succeeds at once.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (activeSession == null || activeSession.isClosed()) {
            activeSession = new Session(activity);
        }
        activeSession.open(callback);
        return activeSession;
    }

    public static void saveSession(Session session, Bundle bundle) {
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public void openForPublish(OpenRequest request) {
        open(request.callback);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void open(StatusCallback callback) {
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }
}
