/*
 * Stand-in for the Facebook SDK's callback manager (the sign-in service is not reachable here):
 * the host activity hands it each activity result, and it passes the result to the callback
 * registered for that request code.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
