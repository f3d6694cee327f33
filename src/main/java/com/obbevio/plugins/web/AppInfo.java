/*
 * Reads the versionName from the app's own package info, rethrowing a missing package as an
 * unchecked IllegalStateException.
 */
package com.obbevio.plugins.web;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * The manifest's versionName.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
