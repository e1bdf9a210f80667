/*
 * Holds the request codes (111–114) used for activity results and the key for the wallpaper
 * resource intent extra.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings;

public class Constants {
    public static final String WALLPAPER_RESOURCE_KEYCODE = "wallpaper.resource";
    public static final int RESULT_SET_AND_ENABLE_PIN = 111;
    public static final int RESULT_CHANGE_PIN = 112;
    public static final int RESULT_GALLERY = 113;
    public static final int RESULT_PRELOADED = 114;
}
