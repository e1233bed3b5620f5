/*
 * Stand-in for the Facebook SDK's sharing result (the sign-in service is not reachable here).
 */
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
