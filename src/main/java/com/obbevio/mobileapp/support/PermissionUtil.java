package com.obbevio.mobileapp.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obbevio.plugins.web.AppLog;

/**
 * Helper class for getting and checking Permissions.
 */
public abstract class PermissionUtil {
    public static String logTag = "PermissionUtil";

    /**
     * Get the request code that corresponds to the requested permission.
     *
     * @param permission The permission to check
     * @return 0 if we did not expect to need this permission.  Otherwise, return a request code that
     *         indicates which permission we are requesting.
     */
    private static int permissionRequestCode(String permission) {
        int permissionRequestCode = 0;

        // Verify that the permission exists in the function that is requesting permissions
        if(permission == Manifest.permission.CAMERA) {
            // Request codes are 1 for phone state and 2 for camera, and results come back with
            // these codes. 0 means the permission has no known code.
            permissionRequestCode = 2;

        } else if(permission == Manifest.permission.READ_PHONE_STATE) {
            permissionRequestCode = 1;

        } else {
            AppLog.warn("We did not expect to request this permission: " + permission);
        }

        return permissionRequestCode;
    }

    /**
     * Only the single permission decides the request code, while the whole permissions array is
     * what is actually requested. Unknown permissions are logged and nothing is requested.
     */
    public static void requestPermission(Activity activity, String[] permissions, String permission) {
        AppLog.infoTagged(logTag, "Permission has NOT been granted. Requesting permission.");

        // Permission has not been granted, so obtain the permission.
        // This will render a system dialog that lets the user choose to allow the app to have a permission.
        // The result of this request should be captured by onRequestPermissionsResult().

        // Activity.onRequestPermissionsResult() can be used to process the result of the permission request.
        int permissionRequestCode = permissionRequestCode(permission);
        if(permissionRequestCode == 0) {
            AppLog.infoTagged(logTag, "We can not request this unknown permission: " + permission + ", " + permissionRequestCode);

        } else {
            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
        }
    }

    /**
     * Any Context works here, not only an Activity.
     */
    public static boolean isPermissionGranted(Context activity, String permission) {
        boolean permissionGranted = false;

        // Check for permission first
        if(ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED){

            permissionGranted = true;
        }

        // Note: the permission is granted automatically for pre-Marshmallow devices, which will satisfy this check above.
        if(permissionGranted) {
            AppLog.info("===============================================================================");
            AppLog.info("         PERMISSION GRANTED TO: " + permission);
            AppLog.info("===============================================================================");

        } else {
            AppLog.warn("===============================================================================");
            AppLog.warn("         PERMISSION NOT GRANTED TO: " + permission);
            AppLog.warn("===============================================================================");

        }

        return permissionGranted;
    }

}
