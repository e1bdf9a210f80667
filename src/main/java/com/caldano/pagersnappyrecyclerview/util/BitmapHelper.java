package com.caldano.pagersnappyrecyclerview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap work for wallpapers.
 */
public class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getSimpleName();
    private static final String BLURRED_FILE_NAME = "blurred_wallpaper.png";
    /**
     * The image is shrunk by this factor and stretched back with filtering, which blurs it.
     */
    private static final int BLUR_FACTOR = 16;

    /**
     * Writes a blurred copy of the image at uri to the app's storage and stores its path as the
     * blurred wallpaper; an image that cannot be read or written changes nothing.
     */
    public static void saveBlurredBitmap(Context context, String uri) {
        Bitmap source;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "saveBlurredBitmap: cannot read " + uri, e);
            return;
        }
        if (source == null) {
            Log.e(TAG, "saveBlurredBitmap: not an image " + uri);
            return;
        }
        Bitmap small = Bitmap.createScaledBitmap(source,
                Math.max(1, source.getWidth() / BLUR_FACTOR), Math.max(1, source.getHeight() / BLUR_FACTOR), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
        File file = new File(context.getFilesDir(), BLURRED_FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBlurredBitmap: cannot write " + file, e);
            return;
        }
        SharedPrefsManager.setBlurredWallpaper(context, Uri.fromFile(file).toString());
    }
}
