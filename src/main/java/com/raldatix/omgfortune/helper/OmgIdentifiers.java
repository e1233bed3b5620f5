package com.raldatix.omgfortune.helper;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Static methods for different identifiers
 */
public class OmgIdentifiers {

    /**
     * The lock makes the read-or-create step atomic within the process, so concurrent first calls
     * cannot store two different IDs.
     */
    private static final Object syncLock = new Object();

    public static String getLFGDeviceID() {
        synchronized (syncLock) {
            String deviceId = Cocos2dxHelper.getStringForKey("kLFGDeviceIdKey", null);

            if (deviceId == null) {
                // The result is "lfg-" plus a 36-character lowercase UUID, 40 characters in all.
                // It is stored and reused on later launches.
                deviceId = "lfg-" + UUID.randomUUID().toString().toLowerCase();
                Cocos2dxHelper.setStringForKey("kLFGDeviceIdKey", deviceId);
            }

            return deviceId;
        }
    }

    /**
     * userID.
     *
     * @return the user ID for the player.
     */
    public static long getUserID() {
        return NativeCodeReader.getUserID();
    }

    /**
     * getUserIDString.
     *
     * @return string variant of the user ID.
     */
    public static String getUserIDString() {
        // The ID is never null here. For example, 12345 gives "12345", and an unset ID of 0 gives
        // "0".
        return String.valueOf(getUserID());
    }

    /**
     * getSessionCoolaEventNumber.
     *
     * @return how many events were sent in the current session.
     */
    public static long getSessionCoolaEventNumber() {
        return NativeCodeReader.getSessionCoolaEventNumber();
    }

    /**
     * getSessionClientLaunchTimeStamp.
     *
     * @return ClientLaunchTimestamp that marks the beginning of the session.
     */
    public static double getSessionClientLaunchTimeStamp() {
        return NativeCodeReader.getClientLaunchTimeStamp();
    }
}
