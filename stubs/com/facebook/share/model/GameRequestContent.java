/*
 * Stand-in for the Facebook SDK's game request (the sign-in service is not reachable here).
 */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final List<String> recipients;

    private GameRequestContent(List<String> recipients) {
        this.recipients = recipients;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private List<String> recipients;

        /**
         * Title and message are dropped in this stub; the real builder keeps them on the content.
         */
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(recipients);
        }
    }
}
