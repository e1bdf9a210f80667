package com.caldano.pagersnappyrecyclerview.util.permissions;

/**
 * The action waiting on a permission request, handed back with its result.
 */
public enum PermissionsMethod {
    WALLPAPER,
    CAMERA
}
