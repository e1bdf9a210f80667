package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Sets the device wallpaper.
 */
public class WallpaperUtils {
    private static final String TAG = WallpaperUtils.class.getSimpleName();

    /**
     * Reads the image from a local uri or, for http and https, from the network, so the latter must
     * not be called on the main thread.
     *
     * @return whether the system wallpaper was set.
     */
    public static boolean setSystemWallpaper(Uri uri, Context context) {
        String scheme = uri.getScheme();
        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                ? new URL(uri.toString()).openStream()
                : context.getContentResolver().openInputStream(uri)) {
            WallpaperManager.getInstance(context).setStream(in);
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "setSystemWallpaper: failed for " + uri, e);
            return false;
        }
    }
}
