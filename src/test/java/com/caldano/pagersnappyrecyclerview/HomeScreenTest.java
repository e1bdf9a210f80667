package com.caldano.pagersnappyrecyclerview;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void installApps() {
        installApp("com.android.dialer", "Dialer");
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
    }

    @Test
    public void firstStartFillsGridAndDock() throws Exception {
        MainActivity activity = startHome().get();
        List<String> grid = labels(activity.findViewById(R.id.appsRecycler));
        List<String> dock = labels(activity.findViewById(R.id.dockRecycler));
        assertTrue(grid.toString(), grid.contains("Mail") && grid.contains("Notes"));
        assertFalse(grid.contains("Dialer"));
        assertEquals("Dialer", dock.get(0));
    }

    @Test
    public void tapLaunchesTheAppAndAMissingAppToasts() throws Exception {
        MainActivity activity = startHome().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);

        itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_background).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());

        shadowOf(packageManager()).removePackage("com.example.notes");
        itemLabelled(grid, "Notes").findViewById(R.id.recyclerview_item_background).performClick();
        assertEquals("App is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flingsPageThroughTheGridAndToTheWidgetsPage() throws Exception {
        for (int i = 0; i < 22; i++) installApp("com.example.app" + i, "App " + i);
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        TextView indicator = activity.findViewById(R.id.pageIndicator);
        assertEquals("○●○", indicator.getText().toString());

        fling(grid, grid.getWidth() * 0.8f, grid.getWidth() * 0.2f);
        assertEquals("○○●", indicator.getText().toString());

        fling(grid, grid.getWidth() * 0.2f, grid.getWidth() * 0.8f);
        assertEquals("○●○", indicator.getText().toString());

        fling(activity.findViewById(R.id.homePages), grid.getWidth() * 0.2f, grid.getWidth() * 0.8f);
        assertEquals("●○○", indicator.getText().toString());
    }

    @Test
    public void longPressStartsEditModeWhoseUninstallButtonDeletesTheApp() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        View mail = itemLabelled(grid, "Mail");
        mail.findViewById(R.id.recyclerview_item_background).performLongClick();
        // the long press also lifts the icon; letting go without a drop puts it back
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, false));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0, false));
        idle();

        View uninstall = itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_uninstall);
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        uninstall.performClick();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mail", delete.getDataString());

        itemLabelled(grid, "Notes").findViewById(R.id.recyclerview_item_background).performClick();
        idle();
        assertEquals(View.GONE, itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_uninstall).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void packageBroadcastsAddUpdateAndRemoveIcons() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);

        installApp("com.example.camera", "Camera");
        broadcastPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
        assertTrue(labels(grid).contains("Camera"));

        installApp("com.example.notes", "Notes Pro", 2);
        broadcastPackage(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
        assertTrue(labels(grid).contains("Notes Pro"));
        assertFalse(labels(grid).contains("Notes"));

        shadowOf(packageManager()).removePackage("com.example.mail");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        assertFalse(labels(grid).contains("Mail"));
    }
}
