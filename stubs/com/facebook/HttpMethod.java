/*
 * Stand-in for the Facebook SDK's Graph methods (the sign-in service is not reachable here).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
