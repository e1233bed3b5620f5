/*
 * Stand-in for the Facebook SDK's batch of Graph requests (the sign-in service is not reachable
 * here).
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<>();

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests.addAll(Arrays.asList(requests));
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public void executeAsync() {
        for (GraphRequest request : requests) {
            GraphResponse response = request.executeAndWait();
            GraphRequest.post(() -> request.complete(response));
        }
    }
}
