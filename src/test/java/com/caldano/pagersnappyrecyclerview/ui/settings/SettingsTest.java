/*
 * Opens SettingsActivity and clicks each row. It reads what the row started from Robolectric's
 * started-activity queue, what it showed from the latest dialog or toast, and what it saved
 * through SharedPrefsManager. Dialog rows are answered through choose, which lays out the dialog's
 * list so an item can be clicked. Some flows take several steps: permission request then result,
 * pick then crop, or back into RateActivity and back again once rated.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.PreloadedWallpapersActivity;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.idle;
import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.packageManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        app = RuntimeEnvironment.getApplication();
        settings = Robolectric.setupActivity(SettingsActivity.class);
        // Runs what settings posted during start-up before any test clicks.
        idle();
    }

    private Intent nextStarted() {
        // Takes the oldest intent settings started off the queue, or null when none is left.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(MaterialDialog dialog, int item) {
        RecyclerView items = dialog.getRecyclerView();
        // Nothing lays the dialog's list out here, so it is measured with UNSPECIFIED specs (0)
        // and laid out at 500×1000. An item below that height would still have no view, and the
        // click would throw.
        items.measure(0, 0);
        items.layout(0, 0, 500, 1000);
        items.getLayoutManager().findViewByPosition(item).performClick();
        idle();
    }

    @Test
    public void launcherRowOpensTheHomeChooserUnlessThisIsTheHome() {
        ComponentName fake = new ComponentName(app, FakeLauncherActivity.class);
        settings.findViewById(R.id.settings_set_launcher_layout).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager().getComponentEnabledSetting(fake));

        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName(app, MainActivity.class);
        // Making MainActivity the preferred handler for MAIN/HOME turns the same click into a
        // toast, with no intent started.
        packageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{launcher}, launcher);
        settings.findViewById(R.id.settings_set_launcher_layout).performClick();
        assertEquals("IOS Launcher is default. Use home button.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void rateRowAndBackOpenTheRateScreenUntilRated() {
        settings.findViewById(R.id.settings_rate_app_layout).performClick();
        assertEquals(new ComponentName(app, RateActivity.class), nextStarted().getComponent());

        // Back pressed before rating opens the rate screen and also finishes settings.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent rate = nextStarted();
        assertEquals(new ComponentName(app, RateActivity.class), rate.getComponent());
        assertTrue(settings.isFinishing());

        // The rate screen is built from the exact intent settings started, so any extras it
        // carries reach it.
        RateActivity rateActivity = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        rateActivity.findViewById(R.id.rate_dialog_button_rate).performClick();
        Intent market = shadowOf(rateActivity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(SharedPrefsManager.isAppRated(app));
        assertTrue(rateActivity.isFinishing());

        // Preferences belong to the same test application, so a new settings screen sees the rated
        // flag, and back only finishes it.
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void wallpaperRowAsksForStorageThenOffersThreeSources() {
        settings.findViewById(R.id.settings_change_wallpaper_layout).performClick();
        // Without READ_EXTERNAL_STORAGE, the click only requests it and shows no dialog yet.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted before the result is delivered. The request code comes from
        // the recorded request so it matches the one settings asked with.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        MaterialDialog dialog = latestDialog();
        assertEquals(3, dialog.getItems().size());
        // The three items are, in order, premium wallpapers, standard wallpapers and a gallery
        // pick.
        choose(dialog, 0);
        Intent premium = nextStarted();
        assertEquals(new ComponentName(app, PreloadedWallpapersActivity.class), premium.getComponent());
        assertEquals(WallpaperResource.PREMIUM, premium.getSerializableExtra(Constants.WALLPAPER_RESOURCE_KEYCODE));

        // Now that the permission is held, the row shows the dialog at once with no new request.
        settings.findViewById(R.id.settings_change_wallpaper_layout).performClick();
        choose(latestDialog(), 1);
        assertEquals(WallpaperResource.STANDARD, nextStarted().getSerializableExtra(Constants.WALLPAPER_RESOURCE_KEYCODE));

        settings.findViewById(R.id.settings_change_wallpaper_layout).performClick();
        choose(latestDialog(), 2);
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }

    @Test
    public void aPickedImageIsCroppedToTheScreenAndBecomesTheWallpaper() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 60×100 PNG is written so the later steps have an actual image file to open.
            Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri image = Uri.fromFile(picked);
        // Granting first skips the permission request, so the click opens the source dialog
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.settings_change_wallpaper_layout).performClick();
        choose(latestDialog(), 2);
        // receiveResult pairs this result with the gallery intent settings started for a result,
        // handing back the picked file's URI as its data.
        shadowOf(settings).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = nextStarted();
        assertEquals(new ComponentName(app, UCropActivity.class), crop.getComponent());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The X aspect ratio is the display width in pixels as a float, compared with no
        // tolerance.
        assertEquals((float) width, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(image, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        // The crop result names the same file as its output, and that file becomes the wallpaper
        // URI. A blurred copy must land in a non-empty file of its own, and the system wallpaper
        // bitmap must be set.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, image));
        assertEquals(image.toString(), SharedPrefsManager.getWallpaper(app));
        File blurred = new File(Uri.parse(SharedPrefsManager.getBlurredWallpaper(app)).getPath());
        assertTrue(blurred.length() > 0);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void timeFormatDialogSavesTheChoice() {
        settings.findViewById(R.id.settings_time_format_layout).performClick();
        // Item 0 saves 24-hour time and item 1 saves 12-hour time; reopening the dialog shows the
        // saved choice as selected.
        choose(latestDialog(), 0);
        assertTrue(SharedPrefsManager.is24hFormat(app));

        settings.findViewById(R.id.settings_time_format_layout).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals(0, dialog.getSelectedIndex());
        choose(dialog, 1);
        assertFalse(SharedPrefsManager.is24hFormat(app));
    }
}
