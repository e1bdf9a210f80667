/*
 * Wraps a wallpaper list so it can travel as one Serializable intent extra.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a wallpaper list through an intent extra.
 */
public class WallpaperDataWrapper implements Serializable {
    private final ArrayList<WallpaperData> list;

    public WallpaperDataWrapper(List<WallpaperData> list) {
        // The list is copied into an ArrayList, a Serializable type, whatever List implementation
        // the caller passed.
        this.list = new ArrayList<>(list);
    }

    public List<WallpaperData> getList() {
        // Returns the held list itself, so changes to it change the wrapper.
        return list;
    }
}
