package com.elbetia.lib_easy_common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * @Description: Permission tool class.
 */

public class PermissionsUtil {


    /**
     *
     * @param activity Application context
     * @param permissions Permissions that need to be requested
     */
    public static boolean checkPermissions(Activity activity, String... permissions) {

        // Only checks, never prompts. Returns true when every permission is granted, and also for
        // a null or empty list.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check the permission and automatically request it
     * @param activity Application context
     * @param requestCode Customized
     * @param permissions Permission list
     */
    public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        // If any one permission is denied, the whole list is requested, not just the missing ones.
        // False means the answer arrives later in onRequestPermissionsResult with requestCode.
        if (permissions != null) {
            boolean permissionDenied = false;
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    // The first denial is enough to trigger the request.
                    break;
                }
            }
            if (permissionDenied) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }


}
