/*
 * Wraps the date column's $t text, passed unparsed into WallpaperData.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class Gsx$date {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
