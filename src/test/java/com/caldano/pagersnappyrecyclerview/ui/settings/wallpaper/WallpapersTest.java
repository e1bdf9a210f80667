/*
 * Robolectric tests cover the wallpaper list screen and the full-size viewer, both run against the
 * stub server. A list screen is opened with an intent carrying a WallpaperResource, and loadedGrid
 * polls until the grid adapter reaches the expected count: 3 for PREMIUM and 7 for STANDARD. The
 * viewer is opened on a hand-built list of three entries whose image URLs point at the stub
 * server; the third uses the feed id "none" and is expected to fail to load. Failure tests either
 * stop the shared server or replace it with one serving filtered data, and expect a "CONNECTION
 * ERROR" snackbar whose action reloads the list.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.TestServer;
import com.caldano.pagersnappyrecyclerview.ui.settings.Constants;
import com.caldano.pagersnappyrecyclerview.ui.settings.WallpaperResource;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.idle;
import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    /**
     * Paths are appended directly to this, so it is expected to end in a slash.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        base = TestServer.get().baseUrl();
    }

    /**
     * Returns the controller rather than the activity so a test can pause it mid-load.
     */
    private static ActivityController<PreloadedWallpapersActivity> start(WallpaperResource resource) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreloadedWallpapersActivity.class)
                .putExtra(Constants.WALLPAPER_RESOURCE_KEYCODE, resource);
        return Robolectric.buildActivity(PreloadedWallpapersActivity.class, intent).setup();
    }

    private static PreloadedWallpapersActivity open(WallpaperResource resource) {
        return start(resource).get();
    }

    /**
     * Polls until the adapter holds exactly count items. The adapter must already be set after
     * setup, or getCount throws.
     */
    private static GridView loadedGrid(final PreloadedWallpapersActivity activity, final int count) throws Exception {
        final GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == count;
            }
        });
        return grid;
    }

    /**
     * Builds the entries Ocean, Forest and Missing, then opens the viewer on the given position, 0
     * to 2.
     */
    private WallpaperBigImage openBigImage(int position) {
        ArrayList<WallpaperData> list = new ArrayList<>();
        for (String name : Arrays.asList("Ocean", "Forest")) {
            // list.size() is read before add, so Ocean gets path segment 0 and Forest gets 1. The
            // check after "set" depends on Forest being under /1/.
            String image = base + "images/1PVpegjUUk8GX9z47L97IX4SpJux2qbn32KmgF6-J1dY/" + list.size() + "/";
            list.add(new WallpaperData(name, image + "full.png", image + "blur.png", image + "thumb.png", "2017-09-01"));
        }
        // Uses the feed id "none", so this entry's images are expected not to load.
        list.add(new WallpaperData("Missing", base + "images/none/0/full.png", base + "images/none/0/blur.png", base + "images/none/0/thumb.png", "2017-09-09"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperBigImage.class)
                .putExtra(WallpaperBigImage.EXTRA_LIST, new WallpaperDataWrapper(list))
                .putExtra(WallpaperBigImage.EXTRA_CURRENT_ITEM, position);
        return Robolectric.buildActivity(WallpaperBigImage.class, intent).setup().get();
    }

    /**
     * Finishes on either outcome: the loader hidden on success, or the error image shown on
     * failure.
     */
    private static void waitForImage(final WallpaperBigImage viewer) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.findViewById(R.id.wallpaper_big_image_loader).getVisibility() == View.GONE
                        || viewer.findViewById(R.id.loader_layout_content_error_image).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void eachFeedListsItsOwnWallpapersAndTheProgressDialogCloses() throws Exception {
        PreloadedWallpapersActivity premium = open(WallpaperResource.PREMIUM);
        loadedGrid(premium, 3);

        PreloadedWallpapersActivity standard = open(WallpaperResource.STANDARD);
        final GridView grid = loadedGrid(standard, 7);
        // Without measure and layout the grid creates no child views, and getChildAt(0) would be
        // null. 320 by 2400 is room for the first row.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 2400);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Takes the latest dialog to be the list's progress dialog.
                MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
                return !progress.isShowing() && ((ImageView) grid.getChildAt(0)).getDrawable() != null;
            }
        });
    }

    @Test
    public void aListArrivingWhileTheScreenIsPausedEndsTheLoading() throws Exception {
        ActivityController<PreloadedWallpapersActivity> controller = start(WallpaperResource.STANDARD);
        PreloadedWallpapersActivity standard = controller.get();
        loadedGrid(standard, 7);

        // Starts a second load, which opens a new dialog. The dialog is captured before the pause
        // so it can be checked afterwards.
        standard.onRefresh();
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Pausing before the list arrives checks that a result delivered while paused still stops
        // the refresh spinner and dismisses the dialog.
        controller.pause();
        final SwipeRefreshLayout refresh = standard.findViewById(R.id.preloaded_wallpapers_swipe_refresh_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        assertFalse(loading.isShowing());
    }

    @Test
    public void tappingAWallpaperOpensItInTheViewer() throws Exception {
        PreloadedWallpapersActivity standard = open(WallpaperResource.STANDARD);
        GridView grid = loadedGrid(standard, 7);
        // Position 1 and id 1 select Forest, the second feed entry.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(standard).getNextStartedActivity();
        assertEquals(new ComponentName(standard, WallpaperBigImage.class), viewer.getComponent());
        assertEquals(1, viewer.getIntExtra(WallpaperBigImage.EXTRA_CURRENT_ITEM, -1));
        WallpaperDataWrapper list = (WallpaperDataWrapper) viewer.getSerializableExtra(WallpaperBigImage.EXTRA_LIST);
        assertEquals("Forest", list.getList().get(1).getName());

        // Simulates the viewer returning OK with the save flag; the list screen must answer with
        // its "saved" dialog.
        shadowOf(standard).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra(WallpaperBigImage.RESULT_EXTRA_SAVE, true));
        MaterialDialog saved = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wallpaper saved successfully", saved.getContentView().getText().toString());
    }

    @Test
    public void theViewerMovesOnAndSetsTheWallpaperShown() throws Exception {
        WallpaperBigImage viewer = openBigImage(0);
        waitForImage(viewer);
        assertEquals(View.GONE, viewer.findViewById(R.id.wallpaper_big_image_loader).getVisibility());

        // Moves from Ocean to Forest, so the wallpaper that is set must be Forest's.
        viewer.findViewById(R.id.wallpaper_big_image_next).performClick();
        waitForImage(viewer);
        viewer.findViewById(R.id.wallpaper_big_image_set).performClick();
        final WallpaperBigImage shown = viewer;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.isFinishing();
            }
        });
        // Forest is entry 1, so both its full and blurred URLs sit under segment /1/.
        String forest = base + "images/1PVpegjUUk8GX9z47L97IX4SpJux2qbn32KmgF6-J1dY/1/";
        assertEquals(forest + "full.png", SharedPrefsManager.getWallpaper(viewer));
        assertEquals(forest + "blur.png", SharedPrefsManager.getBlurredWallpaper(viewer));
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra(WallpaperBigImage.RESULT_EXTRA_SAVE, false));
    }

    @Test
    public void anImageThatFailsToLoadShowsTheError() throws Exception {
        // Position 2 is the Missing entry.
        WallpaperBigImage viewer = openBigImage(2);
        waitForImage(viewer);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.loader_layout_content_error_image).getVisibility());
        assertEquals(viewer.getString(R.string.error_loading_wallpaper),
                ((TextView) viewer.findViewById(R.id.loader_layout_content_text_view)).getText().toString());

        // Setting a wallpaper that failed to load still finishes the viewer, with the error flag
        // in its result.
        viewer.findViewById(R.id.wallpaper_big_image_set).performClick();
        final WallpaperBigImage failed = viewer;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.isFinishing();
            }
        });
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra(WallpaperBigImage.RESULT_EXTRA_ERROR, false));
    }

    /**
     * The error bar the screen shows, once it shows it.
     */
    private static Snackbar.SnackbarLayout errorBar(PreloadedWallpapersActivity activity) throws Exception {
        // The snackbar is added as a second child of the coordinator layout, after the content, so
        // a child count above 1 means it is showing.
        final ViewGroup root = activity.findViewById(R.id.activity_settings_wallpaper_coordinate_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return root.getChildCount() > 1;
            }
        });
        Snackbar.SnackbarLayout bar = (Snackbar.SnackbarLayout) root.getChildAt(1);
        TextView message = bar.findViewById(android.support.design.R.id.snackbar_text);
        // Each caller checks the message through this helper.
        assertEquals("CONNECTION ERROR", message.getText().toString());
        return bar;
    }

    @Test
    public void anUnreachableServerOffersARefresh() throws Exception {
        // Stopped before the screen opens, so its first load fails.
        TestServer.stop();
        PreloadedWallpapersActivity standard = open(WallpaperResource.STANDARD);
        Snackbar.SnackbarLayout bar = errorBar(standard);

        // Fetched again before the action is tapped, so the reload can succeed and fill all 7
        // items.
        TestServer.get();
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        loadedGrid(standard, 7);
        assertFalse(((GridView) standard.findViewById(R.id.preloaded_wallpapers_grid_view)).getAdapter().isEmpty());
    }

    @Test
    public void aFeedTheServerDoesNotHaveOffersARefresh() throws Exception {
        List<String> premiumOnly = new ArrayList<>();
        // Reads the stub data relative to the working directory and drops every line starting with
        // the feed id the viewer entries use. Only other feeds' lines are kept, so the STANDARD
        // feed is no longer found.
        for (String line : Files.readAllLines(Paths.get("stubs/server/wallpapers.txt"))) {
            if (!line.startsWith("1PVpegjUUk8GX9z47L97IX4SpJux2qbn32KmgF6-J1dY")) premiumOnly.add(line);
        }
        Path data = Files.write(Files.createTempFile("wallpapers", ".txt"), premiumOnly);
        TestServer.stop();
        // Same port as base, so URLs the app builds from base reach this replacement server.
        StubServer server = new StubServer(URI.create(base).getPort(), data);
        try {
            errorBar(open(WallpaperResource.STANDARD));
        } finally {
            // Stopped in finally so the port is free; the next @Before fetches the shared server
            // again.
            server.stop();
        }
    }
}
