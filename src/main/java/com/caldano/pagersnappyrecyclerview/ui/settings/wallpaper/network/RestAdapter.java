/*
 * Lazily builds one Retrofit client with a Gson converter and exposes its GetJsonInterface proxy.
 * The base URL is read from the system property at first use and falls back to BASE_URL, so the
 * property must be set before the first get().
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAdapter {
    public static final String BASE_URL = "https://spreadsheets.google.com/";
    /**
     * System property that points the feed at another server, such as the stub server in stubs/.
     */
    public static final String BASE_URL_PROPERTY = "wallpaper.feed.url";

    private GetJsonInterface jsonInterface;
    /**
     * The single shared instance, created on the first call to get().
     */
    private static RestAdapter restAdapter;

    private RestAdapter() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .build();
        jsonInterface = retrofit.create(GetJsonInterface.class);
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized RestAdapter get() {
        if (null == restAdapter) {
            restAdapter = new RestAdapter();
        }
        return restAdapter;
    }

    public GetJsonInterface getJsonInterface() {
        return jsonInterface;
    }
}
