/*
 * Declares the Retrofit GET request that fetches one feed by id, put into the path, and parses the
 * JSON into GJson.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network;

import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json.GJson;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetJsonInterface {
    @GET("feeds/list/{id}/od6/public/values?alt=json")
    public Call<GJson> getJson(@Path("id") String id);
}
