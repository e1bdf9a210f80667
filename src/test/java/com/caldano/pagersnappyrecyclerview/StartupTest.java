/*
 * Checks that Dummy and the wallpaper settings MainActivity start up. Also checks that the stored
 * default wallpapers point at the drawables named wallpaper and wallpaper_blurred.
 */
package com.caldano.pagersnappyrecyclerview;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void dummyShowsItsLayout() {
        Dummy dummy = Robolectric.setupActivity(Dummy.class);
        assertNotNull(dummy.findViewById(R.id.dummyText));
    }

    @Test
    public void wallpaperMainActivityStarts() {
        // The class is written out in full because the plain name MainActivity means the launcher
        // activity of this package.
        com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.MainActivity activity =
                Robolectric.setupActivity(com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.MainActivity.class);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void defaultWallpapersResolveToTheirDrawables() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("wallpaper", drawableName(context, SharedPrefsManager.getWallpaper(context)));
        assertEquals("wallpaper_blurred", drawableName(context, SharedPrefsManager.getBlurredWallpaper(context)));
    }

    private static String drawableName(Context context, String uri) {
        // The setting is read as a URI whose last path segment is a decimal resource ID; anything
        // else makes parseInt throw NumberFormatException.
        int id = Integer.parseInt(Uri.parse(uri).getLastPathSegment());
        // The ID must name a drawable before its entry name is returned, so a resource of another
        // type fails here rather than matching by name.
        assertEquals("drawable", context.getResources().getResourceTypeName(id));
        return context.getResources().getResourceEntryName(id);
    }
}
