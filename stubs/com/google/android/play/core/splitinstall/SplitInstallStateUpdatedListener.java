/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here).
 */
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
