/*
 * Holds a reply's graph object or its error; Request.execute always sets one and leaves the other
 * null.
 */
package com.facebook;

import org.json.JSONObject;

/** Plain stand-in for the Facebook SDK 3 graph response: its object or its error. */
public class Response {

    public static class GraphObject {
        private final JSONObject json;

        GraphObject(JSONObject json) {
            this.json = json;
        }

        public JSONObject getInnerJSONObject() {
            return json;
        }
    }

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
