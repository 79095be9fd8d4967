package com.ralsalia.fmradio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this package's version as the manifest declares it.
 */
public class VersionUtils {

    /**
     * The versionName of the calling package, or "" when it has none.
     */
    public static String getVersionNumber(Context context) {
        String version = null;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("FMRadio.VersionUtils", e, "package not found");
        }
        return version == null ? "" : version;
    }
}
