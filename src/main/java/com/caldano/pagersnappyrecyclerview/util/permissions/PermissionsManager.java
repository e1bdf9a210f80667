/*
 * Checks Android runtime permissions and, when one is missing, asks the system for it through
 * ActivityCompat, then passes the answer to a listener along with the PermissionsMethod given at
 * check time. Instances come from the nested builder, which supplies the context and listener.
 * checkPermission must run before handlePermissionResult, because it stores the method that the
 * result callback reports. The caller has to pass the permission result into
 * handlePermissionResult for the listener to hear anything. Both request paths cast the context to
 * Activity, so a non-Activity context throws ClassCastException.
 */
package com.caldano.pagersnappyrecyclerview.util.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Custom implementation of Android Permissions Manager
 */

public class PermissionsManager {
    public static final String WALLPAPERS_PERMISSIONS = "wallpapers.permissions";
    /**
     * handlePermissionResult acts only on results carrying this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 144;
    /**
     * Only one method is tracked, so a second checkPermission call before the first result arrives
     * overwrites it and both results report the newer method.
     */
    PermissionsMethod method;
    private final Context context;
    private final PermissionsManagerListener permissionsManagerListener;

    private PermissionsManager(PermissionsManagerBuilder builder) {
        this.context = builder.context;
        this.permissionsManagerListener = builder.permissionsManagerListener;
    }

    /**
     * Returns true at once if the permission is already held. Otherwise it starts the request and
     * returns false, and the real answer arrives later through handlePermissionResult.
     */
    public boolean checkPermission(String permission, PermissionsMethod method) {
        this.method = method;
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        String[] p = new String[]{permission};
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, p, PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Results with any other request code, including the 0 used by checkPermissionGranted, are
     * ignored here.
     */
    public void handlePermissionResult(int requestCode,
                                       @NonNull String[] permissions,
                                       @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (verifyPermissionGrantResult(grantResults)) {
                permissionsManagerListener.onPermissionGranted(permissions, method);
            } else {
                permissionsManagerListener.onPermissionDenied(permissions, method);
            }
        }
    }

    /**
     * An empty result array counts as denied, and a single denied entry fails the whole set. For
     * example, {GRANTED, DENIED} gives false.
     */
    private boolean verifyPermissionGrantResult(@NonNull int[] grantResults) {

        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }

    /**
     * Uses request code 0, so its results never match PERMISSION_REQUEST_CODE and never reach the
     * listener.
     */
    public static boolean checkPermissionGranted(Context mContext, String PERMISSION) {
        int permissionState = ContextCompat.checkSelfPermission(mContext, PERMISSION);
        String[] p = new String[1];
        p[0] = PERMISSION;
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, p, 0);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The listener is optional here, but handlePermissionResult calls it without a null check, so
     * it must be set when results will be handled.
     */
    public static class PermissionsManagerBuilder {
        private final Context context;
        private PermissionsManagerListener permissionsManagerListener;

        public PermissionsManagerBuilder(Context packageContext) {
            context = packageContext;
        }

        public PermissionsManagerBuilder permissionListener(PermissionsManagerListener permissionsManagerListener) {
            this.permissionsManagerListener = permissionsManagerListener;
            return this;
        }

        public PermissionsManager build() {
            return new PermissionsManager(this);
        }
    }

    public interface PermissionsManagerListener {
        void onPermissionGranted(String[] permissions, PermissionsMethod method);

        void onPermissionDenied(String[] permissions, PermissionsMethod method);
    }

}
