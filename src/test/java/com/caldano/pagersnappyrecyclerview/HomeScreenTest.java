/*
 * Robolectric tests that start the home screen and drive it as a user would. They use clicks, long
 * presses, flings and hand-built drag events, together with package installs, removals and
 * broadcasts from LauncherTestSupport. They check the labels shown in the app grid and dock, the
 * page indicator, started intents, toasts, and what IconDataSQL keeps across a restart. Several
 * tests destroy the activity, change the saved layout directly through IconDataSQL and start a new
 * one, to see how the saved state is shown. The before hook installs three apps, so every test
 * starts with Dialer, Mail and Notes as well as the launcher's own icon.
 */
package com.caldano.pagersnappyrecyclerview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.IconDataSQL;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Runs before each test; the positions, slot counts and page counts asserted below assume
     * these three apps are installed.
     */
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
        // On a first start the dialer goes to the dock rather than the grid, and takes the dock's
        // first place.
        assertFalse(grid.contains("Dialer"));
        assertEquals("Dialer", dock.get(0));
    }

    @Test
    public void tapLaunchesTheAppAndAMissingAppToasts() throws Exception {
        MainActivity activity = startHome().get();
        // Makes the shadow application check that a started activity resolves, so launching an app
        // that is no longer installed fails as it would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);

        itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_background).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());

        // No broadcast is sent, so the Notes icon stays in the grid; tapping it now fails, and the
        // launcher shows a toast instead of starting anything.
        uninstallApp("com.example.notes");
        itemLabelled(grid, "Notes").findViewById(R.id.recyclerview_item_background).performClick();
        assertEquals("App is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flingsPageThroughTheGridAndToTheWidgetsPage() throws Exception {
        // With the three apps from installApps and the launcher's own icon this makes 26 icons,
        // which fill two app pages. Together with the widgets page the indicator shows three dots,
        // the filled one marking the current page.
        for (int i = 0; i < 22; i++) installApp("com.example.app" + i, "App " + i);
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        TextView indicator = activity.findViewById(R.id.pageIndicator);
        assertEquals("○●○", indicator.getText().toString());

        // A fling from 80% to 20% of the width, right to left, moves to the next app page.
        fling(grid, grid.getWidth() * 0.8f, grid.getWidth() * 0.2f);
        assertEquals("○○●", indicator.getText().toString());

        fling(grid, grid.getWidth() * 0.2f, grid.getWidth() * 0.8f);
        assertEquals("○●○", indicator.getText().toString());

        // After flinging to the second page, scrollToZero brings the grid back to its first page;
        // the indicator follows programmatic scrolls as well as flings.
        fling(grid, grid.getWidth() * 0.8f, grid.getWidth() * 0.2f);
        ((PagingRecyclerView) grid).scrollToZero();
        assertEquals("○●○", indicator.getText().toString());

        // Flinging the outer pager left to right from the first app page reaches the widgets page,
        // shown as the leftmost dot.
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
        // In edit mode each icon shows its uninstall button.
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        uninstall.performClick();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        // The button starts an ACTION_DELETE intent whose data is the app's package URI.
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mail", delete.getDataString());

        // A tap on another icon while in edit mode ends edit mode and launches nothing, as the
        // null next activity shows.
        itemLabelled(grid, "Notes").findViewById(R.id.recyclerview_item_background).performClick();
        idle();
        assertEquals(View.GONE, itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_uninstall).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void packageBroadcastsAddUpdateAndRemoveIcons() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);

        // Each package change is paired with the broadcast the system would send for it.
        installApp("com.example.camera", "Camera");
        broadcastPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
        assertTrue(labels(grid).contains("Camera"));

        // Installing Notes again under a new label, followed by a REPLACED broadcast, relabels the
        // existing icon instead of adding a second one.
        installApp("com.example.notes", "Notes Pro", 2);
        broadcastPackage(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
        assertTrue(labels(grid).contains("Notes Pro"));
        assertFalse(labels(grid).contains("Notes"));

        uninstallApp("com.example.mail");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        assertFalse(labels(grid).contains("Mail"));
    }

    @Test
    public void dragMovesAnIconAndTheOrderSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        RecyclerView grid = controller.get().findViewById(R.id.appsRecycler);
        // The launcher's own icon comes first, then Mail and Notes, in the first three slots.
        assertEquals("[PagerSnappy Launcher, Mail, Notes]", labels(grid).subList(0, 3).toString());

        itemLabelled(grid, "PagerSnappy Launcher").findViewById(R.id.recyclerview_item_background).performLongClick();
        View notes = itemLabelled(grid, "Notes");
        // The point lies one sixth into Notes from its left edge, not on its middle. Holding on
        // the middle opens a folder instead, as makeFolder relies on. Dropping here puts the
        // launcher icon into the Notes slot and shifts Mail and Notes one slot left.
        float x = notes.getLeft() + notes.getWidth() / 6f;
        float y = notes.getTop() + notes.getHeight() / 2f;
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, x, y, false));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, x, y, false));
        // Holding the drag at that point for 700 ms gives the grid time to react to the hover
        // before the drop.
        idleFor(700);
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, x, y, false));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, x, y, true));
        idle();
        assertEquals("[Mail, Notes, PagerSnappy Launcher]", labels(grid).subList(0, 3).toString());

        // Destroying and starting again makes the grid read the order back from the database.
        controller.pause().stop().destroy();
        grid = startHome().get().findViewById(R.id.appsRecycler);
        assertEquals("[Mail, Notes, PagerSnappy Launcher]", labels(grid).subList(0, 3).toString());
    }

    @Test
    public void holdingADraggedIconAtTheEdgeAddsAPageThatGoesAwayEmpty() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        TextView indicator = activity.findViewById(R.id.pageIndicator);
        final List<Integer> inserted = new ArrayList<>();
        final List<Integer> removed = new ArrayList<>();
        // Records each insert and each removal as a start and count pair, so the test can check
        // which adapter positions the added page covers.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
                inserted.add(itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
                removed.add(itemCount);
            }
        });
        itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_background).performLongClick();
        float y = grid.getHeight() / 2f;
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, y, false));
        // Two pixels from the right edge counts as the edge. Held there, a page of 20 positions is
        // inserted at position 20, after the first page, and the grid moves onto it.
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, grid.getWidth() - 2, y, false));
        idleFor(1500);
        assertEquals("○○●", indicator.getText().toString());
        assertEquals("[20, 20]", inserted.toString());

        // Back at the left edge the grid returns to the first page. The drag then ends without a
        // drop, so the added page is still empty.
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, 2, y, false));
        idleFor(1500);
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 2, y, false));
        idleFor(1500);
        // The empty page is removed again, so only the widgets page and one app page remain, and
        // Mail stays in the grid.
        assertEquals("○●", indicator.getText().toString());
        assertEquals("[20, 20]", removed.toString());
        assertTrue(labels(grid).contains("Mail"));
    }

    @Test
    public void iconsLiftedWhenTheLauncherStoppedComeBackToSeparateSlots() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        // The activity is destroyed before the database is changed, so the next start reads the
        // changed state.
        controller.pause().stop().destroy();
        IconDataSQL sql = new IconDataSQL(RuntimeEnvironment.getApplication());
        // Container -1 is the grid and -2 the dock, as the helpers below use them. valueAt(1) and
        // valueAt(2) are the two icons after the first one in key order.
        SparseArray<IconData> grid = sql.loadContainersContent(-1L, 0);
        // Detached items stand for icons lifted while the launcher was stopped. On the next start
        // both must come back into separate slots, so Mail and Notes must both be shown.
        sql.detachItemFromContainer(grid.valueAt(1).getItemId());
        sql.detachItemFromContainer(grid.valueAt(2).getItemId());

        List<String> labels = labels((RecyclerView) startHome().get().findViewById(R.id.appsRecycler));
        assertTrue(labels.toString(), labels.contains("Mail") && labels.contains("Notes"));
    }

    @Test
    public void appsRemovedWhileTheReceiverWasOffLeaveNoHole() throws Exception {
        installApp("com.example.photos", "Photos");
        ActivityController<MainActivity> controller = startHome();
        controller.pause().stop().destroy();
        uninstallApp("com.example.mail");
        uninstallApp("com.example.notes");
        // Disabling the AppManager receiver stands for a receiver that was off during the
        // removals, so the next start has to notice the missing apps by itself.
        packageManager().setComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), AppManager.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        RecyclerView grid = startHome().get().findViewById(R.id.appsRecycler);
        // Photos moves up to the slot after the launcher; the empty label is a blank slot after
        // it, not a gap before Photos.
        assertEquals("[PagerSnappy Launcher, Photos, ]", labels(grid).subList(0, 3).toString());
    }

    @Test
    public void droppingAnAppUninstalledDuringTheDragToasts() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        itemLabelled(grid, "Mail").findViewById(R.id.recyclerview_item_background).performLongClick();
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 10, 10, false));
        // The dragged app disappears between the start of the drag and the drop.
        uninstallApp("com.example.mail");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");

        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, 10, 10, false));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 10, 10, false));
        idle();
        assertEquals("App was uninstalled during drag event.", ShadowToast.getTextOfLatestToast());
        assertFalse(labels(grid).contains("Mail"));
    }

    @Test
    public void anIconHeldOnWhileTheGridScrollsAwayOpensNoFolder() throws Exception {
        for (int i = 0; i < 40; i++) installApp("com.example.app" + i, "App " + i);
        MainActivity activity = startHome().get();
        PagingRecyclerView grid = activity.findViewById(R.id.appsRecycler);
        float[] middle = liftLauncherIconOver(grid, "App 1");
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, middle[0], middle[1], false));
        // The drag rests where App 1 was while the grid scrolls to later pages; no folder may open
        // for whatever icon comes under that point.
        grid.scrollToPage(1);
        idle();
        grid.scrollToPage(2);
        idleFor(700);
        assertEquals(View.GONE, activity.findViewById(R.id.layFolderContainer).getVisibility());
    }

    /**
     * Long-presses the launcher's own icon and starts its drag over the middle of the icon
     * labelled label, which it returns.
     */
    private static float[] liftLauncherIconOver(RecyclerView grid, String label) {
        itemLabelled(grid, "PagerSnappy Launcher").findViewById(R.id.recyclerview_item_background).performLongClick();
        View target = itemLabelled(grid, label);
        // Coordinates are taken from the target's left and top, which are relative to the grid, so
        // they fit grid.dispatchDragEvent.
        float[] middle = {target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f};
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, middle[0], middle[1], false));
        return middle;
    }

    /**
     * Returns the icons of one container in the key order of the SparseArray the database returns.
     */
    private static List<IconData> contents(IconDataSQL sql, long containerId) {
        SparseArray<IconData> items = sql.loadContainersContent(containerId, 0);
        List<IconData> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) list.add(items.valueAt(i));
        return list;
    }

    private static IconData app(IconDataSQL sql, String label) {
        for (IconData item : contents(sql, -1L)) {
            if (((AppData) item).getLabel().equals(label)) return item;
        }
        throw new AssertionError(label + " is not in the grid");
    }

    /**
     * Makes a folder of the two apps, where the first one stands.
     */
    private static long folder(IconDataSQL sql, String first, String second) {
        List<IconData> apps = Arrays.asList(app(sql, first), app(sql, second));
        // The folder container takes the slot given by the first app's item id, and both apps are
        // saved into it in the given order.
        long folder = sql.createContainer(apps.get(0).getItemId());
        sql.saveContainersContent(folder, apps, null);
        return folder;
    }

    @Test
    public void anIconIsShownInTheSlotItWasSavedIn() throws Exception {
        startHome().pause().stop().destroy();
        IconDataSQL sql = new IconDataSQL(RuntimeEnvironment.getApplication());
        long folder = folder(sql, "PagerSnappy Launcher", "Mail");

        RecyclerView grid = startHome().get().findViewById(R.id.appsRecycler);
        // The folder takes the launcher's slot, Mail's slot is left blank, and Notes keeps the
        // third slot. An unnamed folder is labelled Folder followed by its id.
        assertEquals("[Folder " + folder + ", , Notes]", labels(grid).subList(0, 3).toString());
    }

    @Test
    public void anUninstallThatEmptiesTwoFoldersOnAPageKeepsTheOtherIcons() throws Exception {
        installApp("com.example.suite", "Suite A");
        // Four launcher activities of one package, so a single uninstall removes four icons at
        // once, two from each folder.
        addLauncherActivity("com.example.suite", "B", "Suite B");
        addLauncherActivity("com.example.suite", "C", "Suite C");
        addLauncherActivity("com.example.suite", "D", "Suite D");
        installApp("com.example.zoo", "Zoo");
        startHome().pause().stop().destroy();
        IconDataSQL sql = new IconDataSQL(RuntimeEnvironment.getApplication());
        long first = folder(sql, "Suite A", "Suite B");
        long second = folder(sql, "Suite C", "Suite D");
        sql.saveContainersContent(-1L, contents(sql, -1L), null);

        RecyclerView grid = startHome().get().findViewById(R.id.appsRecycler);
        assertEquals("[PagerSnappy Launcher, Mail, Notes, Folder " + second + ", Folder " + first + ", Zoo]", labels(grid).subList(0, 6).toString());
        uninstallApp("com.example.suite");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.suite");
        // Both folders empty out and disappear; Zoo moves up to the fourth slot and the two freed
        // slots are shown blank.
        assertEquals("[PagerSnappy Launcher, Mail, Notes, Zoo, , ]", labels(grid).subList(0, 6).toString());
    }

    @Test
    public void anUpdateRelabelsEachAliasInTheGridAndTheDock() throws Exception {
        installApp("com.example.suite", "Suite A");
        addLauncherActivity("com.example.suite", "B", "Suite B");
        startHome().pause().stop().destroy();
        IconDataSQL sql = new IconDataSQL(RuntimeEnvironment.getApplication());
        IconData a = app(sql, "Suite A");
        IconData b = app(sql, "Suite B");
        // the alias listed first in the update moves to the dock
        List<IconData> dock = new ArrayList<>(contents(sql, -2L));
        // The alias with the smaller item id is the one put in the dock.
        dock.add(a.getItemId() < b.getItemId() ? a : b);
        sql.saveContainersContent(-2L, dock, null);
        sql.saveContainersContent(-1L, contents(sql, -1L), null);

        MainActivity activity = startHome().get();
        // Both aliases get new labels under the same package, then a single REPLACED broadcast
        // must relabel the dock icon as well as the grid icon.
        addLauncherActivity("com.example.suite", "Main", "Suite A2");
        addLauncherActivity("com.example.suite", "B", "Suite B2");
        broadcastPackage(Intent.ACTION_PACKAGE_REPLACED, "com.example.suite");
        List<String> shown = new ArrayList<>(labels((RecyclerView) activity.findViewById(R.id.appsRecycler)));
        shown.addAll(labels((RecyclerView) activity.findViewById(R.id.dockRecycler)));
        assertTrue(shown.toString(), shown.contains("Suite A2") && shown.contains("Suite B2"));
    }

    /**
     * Holds the launcher's own icon on the middle of Mail, drops it into the folder that opens,
     * names the folder Work and closes it.
     */
    private static void makeFolder(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        RecyclerView folderGrid = activity.findViewById(R.id.folderRecyclerView);
        View folder = activity.findViewById(R.id.layFolderContainer);
        float[] middle = liftLauncherIconOver(grid, "Mail");
        // The folder's grid also gets a STARTED event, so it takes part in the drag once the
        // folder opens.
        folderGrid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, middle[0], middle[1], false));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, middle[0], middle[1], false));
        // Holding on the middle of Mail for 700 ms opens a folder containing both icons.
        idleFor(700);
        assertEquals(View.VISIBLE, folder.getVisibility());
        // The drop lands near the folder grid's top left corner.
        folderGrid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, 5, 5, false));
        folderGrid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 5, 5, true));
        grid.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 5, 5, true));
        idle();
        // Mail keeps first place in the folder and the dragged launcher icon comes second.
        assertEquals("[Mail, PagerSnappy Launcher]", labels(folderGrid).subList(0, 2).toString());

        ((TextView) activity.findViewById(R.id.folderTitle)).setText("Work");
        // Tapping the dimmed background closes the folder, and the typed title becomes its label,
        // as the callers' asserts show.
        activity.findViewById(R.id.folderBackgroundDim).performClick();
        idleFor(1000);
        assertEquals(View.GONE, folder.getVisibility());
    }

    @Test
    public void holdingAnIconOnAnotherMakesAFolderThatDissolvesWithOneAppLeft() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        makeFolder(activity);
        assertEquals("[Work, Notes, ]", labels(grid).subList(0, 3).toString());

        uninstallApp("com.example.mail");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        // With Mail gone the folder holds only one app, so it dissolves and the launcher icon
        // returns to the grid in the folder's place.
        assertEquals("[PagerSnappy Launcher, Notes]", labels(grid).subList(0, 2).toString());
    }

    @Test
    public void draggingAnAppOutOfATwoAppFolderDissolvesIt() throws Exception {
        MainActivity activity = startHome().get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        RecyclerView folderGrid = activity.findViewById(R.id.folderRecyclerView);
        makeFolder(activity);

        // the first tap ends the edit mode the long press started, the second opens the folder
        itemLabelled(grid, "Work").findViewById(R.id.recyclerview_item_background).performClick();
        idle();
        itemLabelled(grid, "Work").findViewById(R.id.recyclerview_item_background).performClick();
        idleFor(1000);
        itemLabelled(folderGrid, "PagerSnappy Launcher").findViewById(R.id.recyclerview_item_background).performLongClick();

        // from here the window hands the drag to its views, as the system does: off the folder's
        // grid onto the dimmed background, held there until the folder closes, then onto the grid
        int[] inFolder = centreInWindow(folderGrid);
        dragInWindow(grid, DragEvent.ACTION_DRAG_STARTED, inFolder, false);
        dragInWindow(grid, DragEvent.ACTION_DRAG_LOCATION, inFolder, false);
        int[] onBackground = centreInWindow(folderGrid);
        // One folder-grid height above the grid's centre lies on the dimmed background, outside
        // the folder.
        onBackground[1] -= folderGrid.getHeight();
        dragInWindow(grid, DragEvent.ACTION_DRAG_LOCATION, onBackground, false);
        // Holding there for two seconds closes the folder. With only Mail left in it, the folder
        // dissolves, so Mail is back in the grid and the slot after Notes is blank.
        idleFor(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.layFolderContainer).getVisibility());
        assertEquals("[Mail, Notes, ]", labels(grid).subList(0, 3).toString());

        // Position 2 is that blank slot, where the held launcher icon is then dropped.
        int[] emptySlot = centreInWindow(grid.getLayoutManager().findViewByPosition(2));
        dragInWindow(grid, DragEvent.ACTION_DRAG_LOCATION, emptySlot, false);
        dragInWindow(grid, DragEvent.ACTION_DROP, emptySlot, false);
        dragInWindow(grid, DragEvent.ACTION_DRAG_ENDED, emptySlot, true);
        idle();
        assertEquals("[Mail, Notes, PagerSnappy Launcher]", labels(grid).subList(0, 3).toString());
    }

    @Test
    public void theDefaultWallpaperIsDrawnBehindTheHomeScreen() throws Exception {
        final ImageView wallpaper = startHome().get().findViewById(R.id.wallpaperView);
        // Passes once the ImageView has a drawable, which need not be set yet when the activity
        // has just started.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallpaper.getDrawable() != null;
            }
        });
    }
}
