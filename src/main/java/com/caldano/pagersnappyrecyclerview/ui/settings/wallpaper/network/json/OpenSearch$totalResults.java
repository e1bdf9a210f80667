/*
 * Wraps the feed's total result count, which is kept as $t text rather than as a number.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class OpenSearch$totalResults {

    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
