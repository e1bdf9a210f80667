/*
 * Fetches wallpaper metadata for one resource tier and hands it to a listener. The constructor
 * picks a feed id from the WallpaperResource. getData then tells the listener that loading has
 * started and queues the request on the shared RestAdapter client. On a successful response it
 * turns each feed entry into a WallpaperData and reports the list, and on any other outcome it
 * reports a failure. The listener must be set before getData, since every path calls it.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network;

import android.util.Log;

import com.caldano.pagersnappyrecyclerview.ui.settings.WallpaperResource;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperData;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json.EntryElement;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.json.GJson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class GetWallpaperData {
    private String url;
    WallpaperDataLoadedListener wallpaperDataLoadedListener;

    public GetWallpaperData(WallpaperResource wallpaperResource) {
        // Each case sets the feed id that is later substituted for {id} in GetJsonInterface.
        switch (wallpaperResource) {
            case STANDARD:
                url = "1PVpegjUUk8GX9z47L97IX4SpJux2qbn32KmgF6-J1dY";
                break;
            case PREMIUM:
                url = "15vGbosCb0pNQzdMsfFQqjMX_iLz6IJUSE63KP290Zuk";
                break;
        }
    }

    public void setWallpaperDataLoadedListener(WallpaperDataLoadedListener wallpaperDataLoadedListener) {
        this.wallpaperDataLoadedListener = wallpaperDataLoadedListener;
    }

    public void getData() {
        // The start notice is sent synchronously, before the request is queued, so the listener
        // always sees it first.
        wallpaperDataLoadedListener.onWallpaperDataStartLoading();
        Call<GJson> call = RestAdapter.get().getJsonInterface().getJson(url);
        // enqueue returns at once; Retrofit on Android delivers onResponse and onFailure on the
        // main thread.
        call.enqueue(new Callback<GJson>() {
            @Override
            public void onResponse(Call<GJson> call, Response<GJson> response) {
                Log.d("PreloadedWallpapers", "onResponse");
                // An error status has no body and is reported as a failure.
                if (!response.isSuccessful()) {
                    wallpaperDataLoadedListener.onWallpaperLoadFailure(new HttpException(response));
                    return;
                }
                List<WallpaperData> list = new ArrayList<>();
                // Entries are converted in feed order, which becomes the adapter's position order;
                // only the $t text of the five gsx$ columns is read, with blurrurl going to burl
                // and thumb to turl.
                for (EntryElement entryElement : response.body().getFeed().getEntry()) {
                    String name = entryElement.getGsx$name().get$t();
                    String url = entryElement.getGsx$url().get$t();
                    String burl = entryElement.getGsx$blurrurl().get$t();
                    String turl = entryElement.getGsx$thumb().get$t();
                    String date = entryElement.getGsx$date().get$t();
                    list.add(new WallpaperData(name, url, burl, turl, date));
                }
                // A feed with an empty entry array still counts as loaded and yields an empty
                // list.
                wallpaperDataLoadedListener.onWallpaperDataLoaded(list);
            }

            @Override
            public void onFailure(Call<GJson> call, Throwable t) {
                // Network and conversion errors land here; the listener is told before the error
                // is logged.
                wallpaperDataLoadedListener.onWallpaperLoadFailure(t);
                Log.e("PreloadedWallpapers", "onFailure: " + t.toString());
            }
        });
    }

    /**
     * For each getData call, the start notice comes first and is followed by either the loaded
     * list or a failure.
     */
    public interface WallpaperDataLoadedListener {
        void onWallpaperDataStartLoading();

        void onWallpaperDataLoaded(List<WallpaperData> list);

        void onWallpaperLoadFailure(Throwable error);
    }
}
