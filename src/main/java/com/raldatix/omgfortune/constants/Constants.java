/*
 * Holds app-wide constants: a log tag, a debug switch and service identifiers. GA_PROPERTY_ID is
 * the one GATracker uses to create its tracker.
 */
package com.raldatix.omgfortune.constants;

public class Constants {

    /**
     * Log tag of the app.
     */
    public static final String LOG_APP_NAME = "<omg>";

    /**
     * Debug app constant.
     */
    public static final boolean DEBUG = false;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Cooladata tokens.
     */
    public static final String COOLADATA_TOKEN_PROD = "YOUR_COOLADATA_PROD_TOKEN";
    public static final String COOLADATA_TOKEN_DEV = "YOUR_COOLADATA_DEV_TOKEN";
}
