/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here): session states, with the library's documented values.
 */
package com.google.android.play.core.splitinstall.model;

public class SplitInstallSessionStatus {
    public static final int DOWNLOADING = 2;
    public static final int INSTALLING = 4;
    public static final int INSTALLED = 5;
    public static final int FAILED = 6;
    public static final int REQUIRES_USER_CONFIRMATION = 8;
}
