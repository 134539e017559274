package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Facebook SDK 3 graph request: a "me/feed" POST on an open session is kept
 * in FEED, where a run can read it back, and answered with an id.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public static final List<Bundle> FEED = new ArrayList<>();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("Session is not open"));
        }
        if (httpMethod != HttpMethod.POST || !"me/feed".equals(graphPath)) {
            return new Response(null, new FacebookRequestError("Unsupported request " + httpMethod + " " + graphPath));
        }
        synchronized (FEED) {
            FEED.add(parameters);
            try {
                return new Response(new Response.GraphObject(new JSONObject().put("id", "me_" + FEED.size())), null);
            } catch (Exception e) {
                return new Response(null, new FacebookRequestError(e.getMessage()));
            }
        }
    }
}
