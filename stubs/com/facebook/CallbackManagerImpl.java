/*
 * Stand-in for the Facebook SDK's callback manager (the sign-in service is not reachable here).
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    /**
     * Request codes of the sign-in service's screens.
     */
    public static final int LOGIN_REQUEST_CODE = 1100;
    public static final int SHARE_REQUEST_CODE = 1101;
    public static final int GAME_REQUEST_CODE = 1102;

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
