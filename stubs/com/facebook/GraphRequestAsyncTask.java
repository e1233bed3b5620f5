/*
 * Stand-in for the Facebook SDK's task that runs Graph requests (the sign-in service is not
 * reachable here).
 */
package com.facebook;

public class GraphRequestAsyncTask {
    private final GraphRequestBatch batch;

    public GraphRequestAsyncTask(GraphRequest... requests) {
        batch = new GraphRequestBatch(requests);
    }

    public GraphRequestAsyncTask execute() {
        batch.executeAsync();
        return this;
    }
}
