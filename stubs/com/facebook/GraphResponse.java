/*
 * Stand-in for the Facebook SDK's Graph answer (the sign-in service is not reachable here).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;
    private final String rawResponse;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error, String rawResponse) {
        this.jsonObject = jsonObject;
        this.error = error;
        this.rawResponse = rawResponse;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
