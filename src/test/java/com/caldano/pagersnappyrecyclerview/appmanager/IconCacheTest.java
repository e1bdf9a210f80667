/*
 * Tests IconCacheManager against a running home screen. load asks for an icon and, when none is
 * handed out at once, waits for the listener to deliver it; the tests then remove icons with
 * destroyCachedFile. One test checks that the removed bitmap is recycled and a later load returns
 * a live one. The other loads two apps into a manager built with 1 instead of 4 and checks that
 * removing the first deletes its file.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.graphics.Bitmap;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IconCacheTest {

    private MainActivity activity;

    @Before
    public void startHomeScreen() throws Exception {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        activity = startHome().get();
    }

    private static AppData app(long id, String packageName) {
        return new AppData(id, packageName, packageName, 1, packageName + ".Main");
    }

    /**
     * The icon as loadIcon hands it out, or as the loader delivers it when it is not cached.
     */
    private static Bitmap load(IconCacheManager icons, final AppData app) throws Exception {
        // A one-element array lets the anonymous listener write the result, since it can only
        // capture effectively final locals.
        final Bitmap[] loaded = {icons.loadIcon(app, 0)};
        icons.addListener(new IconCacheManager.IconCacheAsyncCallback() {
            @Override
            public void onIconLoaded(long id, int position, Bitmap bitmap) {
                // The listener may also hear about other apps' icons, so only the one with this
                // app's item id is kept.
                if (id == app.getItemId()) loaded[0] = bitmap;
            }

            @Override
            public void onIconUnloaded(long id) {
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        return loaded[0];
    }

    @Test
    public void aRemovedIconIsRenderedAgainNotHandedBackRecycled() throws Exception {
        IconCacheManager icons = new IconCacheManager(activity, 4, 48, 48);
        AppData mail = app(1001, "com.example.mail");
        Bitmap first = load(icons, mail);
        icons.destroyCachedFile(mail);
        assertTrue(first.isRecycled());
        assertFalse(load(icons, mail).isRecycled());
    }

    @Test
    public void removingAnIconAlreadyEvictedDeletesItsFile() throws Exception {
        IconCacheManager icons = new IconCacheManager(activity, 1, 48, 48);
        AppData mail = app(1002, "com.example.mail");
        load(icons, mail);
        load(icons, app(1003, "com.example.notes"));
        // The file sits in the activity's cache directory, named by the package name and activity
        // alias joined with no separator.
        File file = new File(activity.getCacheDir(), mail.getPackageName() + mail.getActivityAlias());
        assertTrue(file.exists());
        icons.destroyCachedFile(mail);
        assertFalse(file.exists());
    }
}
