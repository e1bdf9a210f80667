package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

/**
 * Content text of an entry: its type and its "$t" text.
 */
public class Content {

    private String type;

    private String $t;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
