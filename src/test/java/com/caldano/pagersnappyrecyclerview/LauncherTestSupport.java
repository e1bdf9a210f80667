/*
 * Provides helpers that set up a Robolectric home screen. They register fake packages and their
 * MAIN/LAUNCHER activities in the shadow package manager, deliver package broadcasts to manifest
 * receivers, and start MainActivity once its app grid has items. The main looper only moves when
 * it is idled, so helpers that change state or send input finish with idle or idleFor. labels and
 * itemLabelled map grid positions to the text shown, and fling, centreInWindow and dragInWindow
 * send input at those views.
 */
package com.caldano.pagersnappyrecyclerview;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs apps through Robolectric's package manager and drives the home screen like a user.
 */
public final class LauncherTestSupport {

    private LauncherTestSupport() {
    }

    public static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    public static void installApp(String packageName, String label) {
        installApp(packageName, label, 1);
    }

    public static void installApp(String packageName, String label, int versionCode) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = app;
        // installPackage registers only the package. The Main activity with its MAIN/LAUNCHER
        // filter is added next, so queries matching that filter list the app.
        shadowOf(packageManager()).installPackage(info);
        addLauncherActivity(packageName, "Main", label);
    }

    /**
     * Adds a launcher activity, packageName.name, to an installed package, or relabels it.
     */
    public static void addLauncherActivity(String packageName, String name, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        // The parts are joined with a dot: package com.example.mail and name Main give
        // com.example.mail.Main, the component uninstallApp removes.
        activity.name = packageName + "." + name;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager()).addOrUpdateActivity(activity);
        shadowOf(packageManager()).addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    public static void uninstallApp(String packageName) {
        // Removes the packageName.Main component that installApp registers, then the package;
        // activities added under other names are left as they are.
        shadowOf(packageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
        shadowOf(packageManager()).removePackage(packageName);
    }

    /**
     * Delivers a package broadcast to the receivers the manifest declares for it, as the system
     * does.
     */
    public static void broadcastPackage(String action, String packageName) {
        Application application = RuntimeEnvironment.getApplication();
        // The data URI has the form package:<name>, for example package:com.example.notes.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<BroadcastReceiver> receivers = shadowOf(application).getReceiversForIntent(intent);
        // Failing here exposes a receiver missing from the manifest, which would otherwise leave
        // the broadcast with no effect.
        if (receivers.isEmpty()) fail("no receiver for " + intent);
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(application, intent);
        }
        idle();
    }

    /**
     * Runs what is due on the main looper, with time for the next frame's layout.
     */
    public static void idle() {
        idleFor(50);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, giving background threads time to finish.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs at most 500 rounds, each advancing the looper 50 ms and then sleeping 20 ms of real
        // time. A condition that never holds fails after 25 s of looper time and at least 10 s of
        // wall time.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    public static ActivityController<MainActivity> startHome() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView grid = controller.get().findViewById(R.id.appsRecycler);
        // The grid may be filled after setup returns, so this waits for at least one item; if none
        // appears, waitUntil fails the test.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
            }
        });
        // One more idle lets a layout pass run, so the item views exist for labels and
        // findViewByPosition.
        idle();
        return controller;
    }

    public static List<String> labels(RecyclerView recycler) {
        List<String> labels = new ArrayList<>();
        // Adds one entry per adapter position, so a list index is a position. A position with no
        // laid-out view, or whose view has neither text view, gives an empty string.
        for (int i = 0; i < recycler.getLayoutManager().getItemCount(); i++) {
            View item = recycler.getLayoutManager().findViewByPosition(i);
            TextView text = item == null ? null : (TextView) item.findViewById(R.id.recyclerview_item_text);
            if (text == null && item != null) text = item.findViewById(R.id.recyclerview_folder_text);
            labels.add(text == null ? "" : text.getText().toString());
        }
        return labels;
    }

    public static View itemLabelled(RecyclerView recycler, String label) {
        // indexOf returns the first match, so with duplicate labels the earliest position wins.
        // The failure message lists every label that was shown.
        int position = labels(recycler).indexOf(label);
        if (position < 0) fail(label + " is not shown in " + labels(recycler));
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /**
     * A quick horizontal swipe across the view, from fromX to toX at mid height.
     */
    public static void fling(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step < 6; step++) {
            // Five MOVEs cut the path into sixths, 10 ms apart. From 900 to 100 they fall near
            // 767, 633, 500, 367 and 233, and UP lands at 100 at 60 ms.
            float x = fromX + (toX - fromX) * step / 6;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, y, 0));
        // Gives any scroll the gesture started a second of looper time before the caller checks
        // the grid.
        idleFor(1000);
    }

    /**
     * A drag event carrying the clip of the drag the launcher started last.
     */
    public static DragEvent dragEvent(int action, float x, float y, boolean result) {
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // The clip comes from the last drag that reached the shadow window manager, so a drag must
        // have been started first; without one, clip is null and this throws.
        return DragEvent.obtain(action, x, y, 0, 0, 0, null, clip.getDescription(), clip, null, null, result);
    }

    public static int[] centreInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Integer halves are added to the top-left window position: an 81×60 view at (100, 200)
        // gives (140, 230).
        location[0] += view.getWidth() / 2;
        location[1] += view.getHeight() / 2;
        return location;
    }

    /**
     * Hands a drag event at a point of the window to the window itself, which routes it to the
     * view under the point and tells views when the drag enters or leaves them.
     */
    public static void dragInWindow(View anyView, int action, int[] point, boolean result) {
        // The view only supplies its window's root, so any attached view of that window works; a
        // detached view has no ViewRootImpl.
        anyView.getViewRootImpl().dispatchDragEvent(dragEvent(action, point[0], point[1], result));
        idle();
    }
}
