/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here): one state of an install session.
 */
package com.google.android.play.core.splitinstall;

import android.app.PendingIntent;

import java.util.List;

public class SplitInstallSessionState {
    private final int status;
    private final List<String> moduleNames;

    SplitInstallSessionState(int status, List<String> moduleNames) {
        this.status = status;
        this.moduleNames = moduleNames;
    }

    public int status() {
        return status;
    }

    public List<String> moduleNames() {
        return moduleNames;
    }

    /**
     * The stand-in never fails a session.
     */
    public int errorCode() {
        return 0;
    }

    /**
     * The stand-in never asks the user to confirm.
     */
    public PendingIntent resolutionIntent() {
        return null;
    }
}
