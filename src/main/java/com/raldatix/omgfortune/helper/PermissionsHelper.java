package com.raldatix.omgfortune.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.raldatix.omgfortune.OmgApplication;

public class PermissionsHelper {

    /**
     * Check is it need to request runtime permission
     * @param permission permission name
     * @return true if permission granted or permissions gratting isn't need (Android < 6)
     */
    public static boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions checks are not required.
        boolean result = true;

        // Below API 23, permissions are granted at install time, so this always returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This needs OmgApplication.getContext() to return a context when called.
            result = OmgApplication.getContext().checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    /**
     * Request runtime permissions
     * @param activity context
     * @param permissions names of permissions
     * @param requestCode request code
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 nothing is requested and no onRequestPermissionsResult callback arrives
        // with this requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
