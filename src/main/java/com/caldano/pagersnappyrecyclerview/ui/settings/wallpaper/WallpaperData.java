package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import java.io.Serializable;

/**
 * One wallpaper of a feed: its name, the full, blurred and thumbnail image urls, and its date.
 */
public class WallpaperData implements Serializable {
    private final String name;
    private final String url;
    private final String burl;
    private final String turl;
    private final String date;

    public WallpaperData(String name, String url, String burl, String turl, String date) {
        this.name = name;
        this.url = url;
        this.burl = burl;
        this.turl = turl;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBurl() {
        return burl;
    }

    public String getTurl() {
        return turl;
    }

    public String getDate() {
        return date;
    }
}
