/*
 * Reports whether the app may write system settings or draw overlays: each check method returns
 * true outright when DeviceSystem.isMarshmallow() is false, and otherwise defers to its matching
 * can method.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {

    public static boolean checkWriteSettingsPermission(Context mContext) {
        return !DeviceSystem.isMarshmallow() || canWriteSettingsPermission(mContext);
    }

    /**
     * TargetApi only silences lint, so callers must do the version guard themselves, as the check
     * methods do.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canWriteSettingsPermission(Context mContext) {
        return Settings.System.canWrite(mContext);
    }

    public static boolean checkDrawOverlayPermission(Context mContext) {
        return !DeviceSystem.isMarshmallow() || canDrawOverlayPermission(mContext);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlayPermission(Context mContext) {
        return Settings.canDrawOverlays(mContext);
    }
}
