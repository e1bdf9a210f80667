/*
 * Mirrors one feed entry for Gson: a few metadata objects, the repeated category and link
 * elements, and the gsx$ column objects. Field names match the JSON keys exactly, "$" included, so
 * renaming a field stops Gson from filling it. A key missing from the JSON leaves its field null.
 * GetWallpaperData reads only the five gsx$ column fields; the rest are filled during parsing and
 * exposed through plain accessors.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class EntryElement {

    /**
     * Repeated JSON elements are held as arrays in document order.
     */
    private CategoryElement[] category;

    /**
     * Each gsx$ column object wraps its cell text in $t.
     */
    private Gsx$name gsx$name;

    private Updated updated;

    private LinkElement[] link;

    private Content content;

    /**
     * Read into WallpaperData as burl.
     */
    private Gsx$blurrurl gsx$blurrurl;

    private Gsx$date gsx$date;

    private Gsx$url gsx$url;

    private Id id;

    /**
     * Read into WallpaperData as turl, the URL the adapter loads as each cell's image.
     */
    private Gsx$thumb gsx$thumb;

    private Title title;

    public void setGsx$url(Gsx$url gsx$url) {
        this.gsx$url = gsx$url;
    }

    public Gsx$url getGsx$url() {
        return gsx$url;
    }

    public void setCategory(CategoryElement[] category) {
        this.category = category;
    }

    public CategoryElement[] getCategory() {
        return category;
    }

    public void setLink(LinkElement[] link) {
        this.link = link;
    }

    public LinkElement[] getLink() {
        return link;
    }

    public void setGsx$date(Gsx$date gsx$date) {
        this.gsx$date = gsx$date;
    }

    public Gsx$date getGsx$date() {
        return gsx$date;
    }

    public void setUpdated(Updated updated) {
        this.updated = updated;
    }

    public Updated getUpdated() {
        return updated;
    }

    public void setGsx$name(Gsx$name gsx$name) {
        this.gsx$name = gsx$name;
    }

    public Gsx$name getGsx$name() {
        return gsx$name;
    }

    public void setGsx$thumb(Gsx$thumb gsx$thumb) {
        this.gsx$thumb = gsx$thumb;
    }

    public Gsx$thumb getGsx$thumb() {
        return gsx$thumb;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    public void setGsx$blurrurl(Gsx$blurrurl gsx$blurrurl) {
        this.gsx$blurrurl = gsx$blurrurl;
    }

    public Gsx$blurrurl getGsx$blurrurl() {
        return gsx$blurrurl;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public Title getTitle() {
        return title;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }

}
