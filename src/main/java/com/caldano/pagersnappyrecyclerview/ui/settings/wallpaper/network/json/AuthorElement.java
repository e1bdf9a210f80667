package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json;

/**
 * Author of the feed, with a name and an email, each a "$t" text.
 */
public class AuthorElement {

    private Name name;

    private Email email;

    public void setName(Name name) {
        this.name = name;
    }

    public Name getName() {
        return name;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

}
