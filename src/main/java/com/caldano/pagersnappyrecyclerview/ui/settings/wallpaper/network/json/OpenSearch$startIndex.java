/*
 * Wraps the feed's start index, which is kept as $t text rather than as a number.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class OpenSearch$startIndex {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
