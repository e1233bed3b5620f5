/*
 * Stand-in for the Facebook SDK's error (the sign-in service is not reachable here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
