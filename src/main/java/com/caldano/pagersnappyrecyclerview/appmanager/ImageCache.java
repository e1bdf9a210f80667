/*
 * Keeps rendered app icons in memory and counts them per entry, since sizeOf keeps LruCache's
 * default of 1. Each icon is also mirrored as a PNG in the activity's cache directory, named by
 * package name plus alias. createBitmap first tries the disk copy. Otherwise it draws the app's
 * icon, or the matching launcher alias's icon, inset on a rounded square coloured from a Palette
 * of the icon, then stores it and saves it. entryRemoved separates eviction, which parks the
 * bitmap in evictedBitmaps and keeps the file, from explicit removal or replacement, which
 * recycles the bitmap and deletes the file.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageCache extends LruCache<String, ImageCache.StoredAppIcon> {

    /**
     * This fraction of the side is left empty on each edge around the drawn icon.
     */
    private static final float ICON_PADDING = 0.15f; //reduce the drawable icon size
    /**
     * Fraction of the side used as corner radius, so a 96 px icon gets 24 px corners.
     */
    public static final float BACKGROUND_CORNERS_RADIUS = 0.25f;//background rounded rect corner radius
    private static final String TAG = "ImageCache";
    /**
     * Always true, so entryRemoved always runs its recycle and delete handling.
     */
    private static final boolean USE_FILE_CACHE = true;
    /**
     * Holds at most one parked bitmap per key and is changed only under this cache's monitor in
     * entryRemoved.
     */
    final ArrayMap<String, Bitmap> evictedBitmaps;
    /**
     * Set by IconCacheManager.recycleCache; once it is true, IconAsyncLoader neither reads the
     * cache nor renders.
     */
    boolean isRecycled;
    private final FragmentActivity context;
    private final Rect iconRect;
    private final RectF bgRect;
    private final int width;
    private final int height;
    private final File cacheDir;

    /**
     * @param context        used to load app icons and locate the cache directory
     * @param maxSize        maximum number of cached icons
     * @param iconSize       width
     * @param iconHeight     height
     */
    ImageCache(FragmentActivity context, int maxSize, int iconSize, int iconHeight) {
        super(maxSize);
        this.context = context;
        this.evictedBitmaps = new ArrayMap<>();
        // The icon is square on the smaller side, so 96 by 120 becomes 96 by 96.
        if (iconSize > iconHeight) iconSize = iconHeight;
        else iconHeight = iconSize;
        width = iconSize;
        height = iconHeight;
        bgRect = new RectF(0, 0, width, height);
        // For a 96 px side, 96 * 0.15 = 14.4 truncates to 14, giving iconRect (14, 14, 82, 82).
        int padding = (int) (width * ICON_PADDING);
        iconRect = new Rect(padding, padding,
                width - padding, height - padding);
        cacheDir = context.getCacheDir();
    }


    /**
     * Runs on the loader's background thread and returns null when the alias matches no launcher
     * activity or the package is unknown.
     */
    Bitmap createBitmap(String packageName, String activityAlias, long id) {
        try {
            String fileId = packageName + activityAlias;
            Bitmap fullIcon = null;
            File cacheFile = new File(cacheDir, fileId);
            // Only the decode depends on this check; the following if runs either way, so with no
            // file, or an undecodable one, fullIcon is null and the icon is rendered.
            if (cacheFile.exists())
                fullIcon = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (fullIcon != null) {
                    // A decoded disk copy goes into memory and is returned without being saved
                    // again.
                    put(fileId, new StoredAppIcon(id, fullIcon));
                } else {
                    final PackageManager packageManager = context.getPackageManager();
                    Drawable drawable = null;
                    if (activityAlias != null && !activityAlias.isEmpty()) {
                        // makeMainActivity gives a MAIN/LAUNCHER intent, and limiting it to the
                        // package lists that app's launcher entries, one of which must be named
                        // exactly the alias.
                        Intent intent = Intent.makeMainActivity(null);
                        intent.setPackage(packageName);
                        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            if (activityAlias.equals(resolveInfo.activityInfo.name)) {
                                drawable = resolveInfo.loadIcon(packageManager);
                                break;
                            }
                        }
                        if (drawable == null) {
                            Log.e(TAG, "createBitmap: failed to create for " + packageName + " _ " + activityAlias);
                            return null;
                        }
                    } else {
                        // Throws NameNotFoundException for an unknown package; the catch below
                        // turns that into a null result.
                        drawable = packageManager.getApplicationIcon(packageName);
                    }
                    Bitmap icon;
                    if (drawable instanceof BitmapDrawable) {
                        // The scaled or rasterised copy is only used to pick the background colour
                        // and is recycled once the final icon is drawn, unless it is the
                        // drawable's own bitmap.
                        icon = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
                    } else {
                        // A non-bitmap drawable is rasterised at full size so Palette has pixels
                        // to sample.
                        icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(icon);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                    Paint shape = new Paint();
                    shape.setColor(getBackgroundColorForIcon(icon));
                    shape.setAntiAlias(true);
                    fullIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(fullIcon);
                    // With a 96 px side, both corner radii are 96 * 0.25 = 24 px.
                    canvas.drawRoundRect(bgRect, width * BACKGROUND_CORNERS_RADIUS, height * BACKGROUND_CORNERS_RADIUS, shape);
                    // Redrawn into the padded rect, so the glyph sits inset on the coloured
                    // background.
                    drawable.setBounds(iconRect);
                    drawable.draw(canvas);
                    // The entry is put once the icon is drawn, so a reader on another thread never
                    // sees the background alone.
                    put(fileId, new StoredAppIcon(id, fullIcon));
                    // A bitmap already at the target size comes back from scaling as it is.
                    if (!(drawable instanceof BitmapDrawable) || icon != ((BitmapDrawable) drawable).getBitmap())
                        icon.recycle();
                    // Saved after it is put in memory; a failed write is only logged, and the
                    // in-memory icon is still returned.
                    saveOnDisk(fileId, fullIcon);
                }
            return fullIcon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sorts swatches by ascending population and takes the second entry, the second least common
     * colour. For populations 5, 40 and 300, the colour of the 40 swatch is chosen.
     */
    private int getBackgroundColorForIcon(Bitmap icon) {
        Palette p = Palette.from(icon).generate();
        List<Palette.Swatch> ca = new ArrayList<>(p.getSwatches());
        Collections.sort(ca, new Comparator<Palette.Swatch>() {
            public int compare(final Palette.Swatch a, final Palette.Swatch b) {
                return a.getPopulation() - b.getPopulation();
            }
        });
        // Default opaque white, used if Palette finds no light vibrant swatch and no other swatch
        // exists.
        int backColor = Color.WHITE;
        if (ca.size() > 1)
            backColor = ca.get(1).getRgb();
        else if (ca.size() == 1)
            backColor = ca.get(0).getRgb();
        // A light vibrant colour, when Palette finds one, overrides the swatch choice.
        backColor = p.getLightVibrantColor(backColor);
        return backColor;
    }

    /**
     * Overwrites any earlier file for this key; PNG is lossless, so the quality of 100 has no
     * effect.
     */
    private void saveOnDisk(String fileId, Bitmap fullIcon) {
        FileOutputStream out = null;
        try {
            File file = new File(cacheDir, fileId);
            out = new FileOutputStream(file);
            fullIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, StoredAppIcon oldValue, StoredAppIcon newValue) {
        if (USE_FILE_CACHE) {
            if (evicted) {
                Bitmap oldBitmap;
                synchronized (this) {
                    if (oldValue != null && oldValue.bitmap != null && !oldValue.bitmap.isRecycled()) {
                        // put returns the bitmap parked earlier under the same key, so a key
                        // evicted twice recycles its older bitmap.
                        oldBitmap = evictedBitmaps.put(key, oldValue.bitmap);
                    } else {
                        // An unusable evicted value clears and recycles any bitmap parked under
                        // the key.
                        oldBitmap = evictedBitmaps.remove(key);
                    }
                    if (oldBitmap != null) oldBitmap.recycle();
                }
            } else {
                // Explicit removal or replacement recycles the bitmap and deletes the disk copy,
                // and a removal also destroys the icon's loader, so the next request renders the
                // icon again. A replacement comes from the loader thread, whose loader stays.
                oldValue.bitmap.recycle();
                if (newValue == null)
                    context.getSupportLoaderManager().destroyLoader((int) oldValue.id);
                new File(cacheDir, key).delete();
            }
        }
    }

    /**
     * Pairs a rendered icon with the item id that entryRemoved uses as the loader id to destroy.
     */
    static class StoredAppIcon {
        private final long id;
        private final Bitmap bitmap;

        public StoredAppIcon(long id, Bitmap bitmap) {
            this.id = id;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
