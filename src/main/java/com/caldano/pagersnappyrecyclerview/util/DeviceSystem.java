/*
 * Each check compares the running device's SDK_INT with one Android version code and returns true
 * on that version or any later one, so a caller can branch on the platform level before using
 * newer APIs.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.os.Build;

/**
 * Answers whether the device runs at least a given Android version.
 */
public class DeviceSystem {

    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
