/*
 * Stand-in for the Facebook SDK's access token (the sign-in service is not reachable here).
 */
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets a static field, unlike the real SDK, which also caches the token and notifies
     * listeners.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + " permissions:" + permissions + "}";
    }
}
