/*
 * Wraps the blurrurl column's $t text, which GetWallpaperData copies as burl.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class Gsx$blurrurl {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
