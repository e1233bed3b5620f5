/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here).
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager(context.getApplicationContext());
    }
}
