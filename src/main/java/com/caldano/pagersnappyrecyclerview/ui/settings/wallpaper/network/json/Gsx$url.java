/*
 * Wraps the url column's $t text, which is copied into WallpaperData as url.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class Gsx$url {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
