package com.caldano.pagersnappyrecyclerview.ui.settings;

/**
 * Which wallpaper feed PreloadedWallpapersActivity lists.
 */
public enum WallpaperResource {
    STANDARD,
    PREMIUM
}
