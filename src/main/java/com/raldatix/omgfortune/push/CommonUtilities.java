/*
 * Holds shared push constants: a sender id and a debug flag.
 */
package com.raldatix.omgfortune.push;

public final class CommonUtilities {

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final boolean DEBUG = true;
}
