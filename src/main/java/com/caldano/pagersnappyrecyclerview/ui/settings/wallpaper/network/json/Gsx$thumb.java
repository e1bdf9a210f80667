/*
 * Wraps the thumb column's $t text, which becomes the URL the adapter loads.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class Gsx$thumb {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
