/*
 * Mirrors the top-level feed object for Gson: namespace strings, paging counters, metadata and the
 * entry array. GetWallpaperData reaches the data only through getEntry; the other fields are
 * parsed and exposed but not consulted there. Field names match the JSON keys exactly, including
 * "$", so renaming one stops Gson from filling it, and any absent key leaves its field null.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

public class Feed {

    private CategoryElement[] category;

    /**
     * The namespace declarations are kept as plain strings, not as wrapper objects.
     */
    private String xmlns;

    private String xmlns$opensearch;

    private LinkElement[] link;

    private AuthorElement[] author;

    private String xmlns$gsx;

    /**
     * The array order becomes the order of the WallpaperData list and of the adapter positions.
     */
    private EntryElement[] entry;

    private Updated updated;

    /**
     * Both paging values wrap their number as $t text, so they must be parsed before any
     * arithmetic.
     */
    private OpenSearch$totalResults opensearch$totalresults;

    private OpenSearch$startIndex opensearch$startindex;

    private Id id;

    private Title title;

    public void setCategory(CategoryElement[] category) {
        this.category = category;
    }

    public CategoryElement[] getCategory() {
        return category;
    }

    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    public String getXmlns() {
        return xmlns;
    }

    public void setLink(LinkElement[] link) {
        this.link = link;
    }

    public LinkElement[] getLink() {
        return link;
    }

    public void setAuthor(AuthorElement[] author) {
        this.author = author;
    }

    public AuthorElement[] getAuthor() {
        return author;
    }

    public void setXmlns$gsx(String xmlns$gsx) {
        this.xmlns$gsx = xmlns$gsx;
    }

    public String getXmlns$gsx() {
        return xmlns$gsx;
    }

    public void setEntry(EntryElement[] entry) {
        this.entry = entry;
    }

    public EntryElement[] getEntry() {
        return entry;
    }

    public void setUpdated(Updated updated) {
        this.updated = updated;
    }

    public Updated getUpdated() {
        return updated;
    }

    public void setOpensearch$totalresults(OpenSearch$totalResults opensearch$totalresults) {
        this.opensearch$totalresults = opensearch$totalresults;
    }

    public OpenSearch$totalResults getOpensearch$totalresults() {
        return opensearch$totalresults;
    }

    public void setXmlns$opensearch(String xmlns$opensearch) {
        this.xmlns$opensearch = xmlns$opensearch;
    }

    public String getXmlns$opensearch() {
        return xmlns$opensearch;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public Title getTitle() {
        return title;
    }

    public void setOpensearch$startindex(OpenSearch$startIndex opensearch$startindex) {
        this.opensearch$startindex = opensearch$startindex;
    }

    public OpenSearch$startIndex getOpensearch$startindex() {
        return opensearch$startindex;
    }

}
