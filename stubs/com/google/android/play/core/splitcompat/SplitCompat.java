/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here). Modules installed by the stand-in add no code or assets, so there is nothing to hook in.
 */
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
    public static boolean install(Context context) {
        return true;
    }
}
