/*
 * Stand-in for the Facebook SDK's screen for sign-in, sharing and requests (the sign-in service is
 * not reachable here). The user accepts at once: the screen answers RESULT_OK with what it was
 * shown and closes.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
