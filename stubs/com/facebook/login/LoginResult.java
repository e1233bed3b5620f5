/*
 * Stand-in for the Facebook SDK's sign-in result (the sign-in service is not reachable here).
 */
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
