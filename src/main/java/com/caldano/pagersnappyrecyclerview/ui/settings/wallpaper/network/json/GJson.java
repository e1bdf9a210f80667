package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

/**
 * Whole feed response: its version, encoding and the feed itself, filled by Gson by field name.
 */
public class GJson {

    private String version;

    private String encoding;

    private Feed feed;

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }

}
