package com.ralsalia.fmradio.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permission helpers for the launch gate.
 */
public class PermissionUtil {

    public static boolean hasSelfPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
