/*
 * Native-backed getters for user and session values, wrapped by OmgIdentifiers.
 */
package com.raldatix.omgfortune.helper;

class NativeCodeReader {
    static native long getUserID();
    static native long getSessionCoolaEventNumber();
    static native double getClientLaunchTimeStamp();
}
