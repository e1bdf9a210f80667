/*
 * Holds one link of the wallpaper feed's JSON: its rel, type and href, each a plain string with a
 * getter and a setter and no checks. A field is null when the feed omits it.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

/**
 * One link of the feed or of an entry.
 */
public class LinkElement {

    private String rel;

    private String type;

    private String href;

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getRel() {
        return rel;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

}
