/*
 * Serves launcher icons for list items from an ImageCache. On a miss it falls back to one
 * support-library loader per item, whose id is the item id narrowed to int, and that loader
 * renders the icon off the UI thread. loadIcon returns a bitmap at once when the cache holds a
 * live one, or when an existing loader hands back its result synchronously inside initLoader.
 * Otherwise it returns null, and the icon later reaches every registered IconCacheAsyncCallback
 * through onLoadFinished. The mLocalCallback and mLoadedIcon pair carries that synchronous result
 * from the callback back to initOrRestartLoader.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public class IconCacheManager implements LoaderManager.LoaderCallbacks<Bitmap> {
    private static final String TAG = IconCacheManager.class.getSimpleName();

    private static final String KEY = "KEY";
    private static final String POS = "POS";
    private static final String ALIAS = "ALIAS";
    private static final String ID = "ID";
    private static final String VERSION = "VERSION";
    private final AppCompatActivity activity;
    private final ImageCache cache;
    /**
     * An ArraySet ignores a second add of the same listener, so each one hears every load and
     * unload once.
     */
    private final Set<IconCacheAsyncCallback> listeners = new ArraySet<>();
    /**
     * True only while initOrRestartLoader runs, which lets onLoadFinished tell a synchronous
     * delivery from a background completion.
     */
    private boolean mLocalCallback = false;
    private Bitmap mLoadedIcon;

    IconCacheManager(AppCompatActivity activity, int cacheSize, int iconWidth, int iconHeight) {
        this.activity = activity;
        // LruCache rejects a maximum of 0 or less, so such sizes become 1; for example, -5 gives a
        // one-entry cache.
        cache = new ImageCache(activity, cacheSize < 1 ? 1 : cacheSize, iconWidth, iconHeight);
    }

    public void addListener(IconCacheAsyncCallback listener) {
        listeners.add(listener);
    }

    public Bitmap loadIcon(AppData app, int adapterPosition) {
        // Package name plus alias is also the disk file name ImageCache uses, and a null alias is
        // appended as the text "null".
        ImageCache.StoredAppIcon storedAppIcon = cache.get(app.getPackageName() + app.getActivityAlias());
        Bitmap bitmap;
        // A recycled bitmap counts as a miss, so the icon is fetched again through its loader.
        if (storedAppIcon == null || storedAppIcon.getBitmap() == null || storedAppIcon.getBitmap().isRecycled()) {
            // The bundle holds everything onCreateLoader needs, and the position is echoed back to
            // listeners with the result.
            Bundle args = new Bundle(4);
            args.putLong(ID, app.getItemId());
            args.putString(KEY, app.getPackageName());
            args.putInt(POS, adapterPosition);
            args.putString(ALIAS, app.getActivityAlias());
            args.putInt(VERSION, app.getVersion());
            // A null here means the icon will arrive later through onIconLoaded.
            bitmap = initOrRestartLoader(app.getItemId(), args);
        }else {
            bitmap = storedAppIcon.getBitmap();
        }
        return bitmap;
    }

    private Bitmap initOrRestartLoader(long id, Bundle args) {
        // Set before initLoader, because LoaderManager may call onLoadFinished inside that call
        // when the loader already holds data.
        mLocalCallback = true;
        //noinspection ResourceType
        IconAsyncLoader loader = (IconAsyncLoader) activity.getSupportLoaderManager().initLoader((int) id, args, this);
        //a reused loader delivered its icon right away; point it at the current cache
        Bitmap returnBitmap = mLoadedIcon;
        if (returnBitmap != null) loader.imageCache = cache;
        // A changed app version means the existing loader holds an outdated icon, so a new loader
        // is created with the new args and null is returned while it works.
        if(loader.version!=args.getInt(VERSION)){
            Log.d(TAG, "initOrRestartLoader: restart loader for " + args.getString(KEY));
            returnBitmap = null;
            activity.getSupportLoaderManager().restartLoader((int) id, args, this);
        }
        // Both are cleared so that later background completions go to listeners and a stale bitmap
        // is never returned by the next call.
        mLocalCallback = false;
        mLoadedIcon = null;
        return returnBitmap;
    }

    /**
     * Drops an app's icon from memory, disk and the loader set, then tells listeners, who are told
     * even when nothing was cached.
     */
    public void destroyCachedFile(AppData app) {
        String key = app.getPackageName() + app.getActivityAlias();
        // An icon already evicted gets no removal callback, so its loader and disk copy go here.
        if (cache.remove(key) == null) {
            activity.getSupportLoaderManager().destroyLoader((int) app.getItemId());
            new File(activity.getCacheDir(), key).delete();
        }
        for (IconCacheAsyncCallback listener : listeners) {
            listener.onIconUnloaded(app.getItemId());
        }
    }

    /**
     * Recycles every cached and parked bitmap; afterwards loaders neither read nor render icons.
     */
    public void recycleCache() {
        Collection<ImageCache.StoredAppIcon> cacheSnapshot = cache.snapshot().values();
        for (ImageCache.StoredAppIcon appIcon : cacheSnapshot) {
            appIcon.getBitmap().recycle();
        }
        // Set before the parked bitmaps are recycled, so loaders stop using the cache.
        cache.isRecycled = true;
        Log.d(TAG, "recycleCache: " + cache.evictedBitmaps.size() + " bitmaps would be leaked");
        for (Bitmap bitmap : cache.evictedBitmaps.values()) {
            bitmap.recycle();
        }
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new IconAsyncLoader(activity,
                this.cache,
                args.getLong(ID),
                args.getString(KEY),
                args.getString(ALIAS),
                args.getInt(VERSION),
                args.getInt(POS));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A synchronous delivery is only stored here; initOrRestartLoader returns it.
        if (mLocalCallback) {
            mLoadedIcon = data;
        } else {
            IconAsyncLoader iLoader = (IconAsyncLoader) loader;
            // The bitmap can be null when rendering failed or the cache has been recycled.
            for (IconCacheAsyncCallback listener : listeners) {
                listener.onIconLoaded(iLoader.iconId, iLoader.position, data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    public interface IconCacheAsyncCallback {
        void onIconLoaded(long id, int position, Bitmap bitmap);

        void onIconUnloaded(long id);
    }

    /**
     * Loads one icon, carrying the id, position and version that IconCacheManager reads back, and
     * an imageCache reference that the manager repoints on reuse.
     */
    public static class IconAsyncLoader extends AsyncTaskLoader<Bitmap> {
        long iconId;
        int position;
        String imageKey;
        ImageCache imageCache;
        String activityAlias;
        int version;

        public IconAsyncLoader(Context context, ImageCache imageCache,
                               long iconId, String imageKey,@Nullable String activityAlias, int version, int position) {
            super(context);
            this.imageCache = imageCache;
            this.iconId = iconId;
            this.imageKey = imageKey;
            this.activityAlias = activityAlias;
            this.version = version;
            this.position = position;
            // On a loader that has not started, this only marks the content as changed, so the
            // first start forces a background load.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            // Later starts, such as after a configuration change, redeliver the cached bitmap if
            // it is still live, and otherwise deliver nothing.
            if (takeContentChanged()){
                forceLoad();
            } else if (imageCache != null && !imageCache.isRecycled){
                ImageCache.StoredAppIcon icon = imageCache.get(imageKey + activityAlias);
                if (icon != null && icon.getBitmap() != null && !icon.getBitmap().isRecycled())
                    deliverResult(icon.getBitmap());
            }
        }

        @Override
        public Bitmap loadInBackground() {
            // Once the cache is recycled, the load yields null, which onLoadFinished still passes
            // on.
            if (imageCache != null && !imageCache.isRecycled)
                return imageCache.createBitmap(imageKey, activityAlias, iconId);
            return null;
        }
    }
}
