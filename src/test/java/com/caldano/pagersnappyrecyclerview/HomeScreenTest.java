package com.caldano.pagersnappyrecyclerview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private PackageManager pm;

    @Before
    public void installApps() {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        installApp("com.android.dialer", "Dialer");
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
    }

    private void installApp(String packageName, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        info.applicationInfo = app;
        shadowOf(pm).installPackage(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName component = new ComponentName(packageName, activity.name);
        shadowOf(pm).addOrUpdateActivity(activity);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    private MainActivity start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.appsRecycler);
        for (int i = 0; i < 200 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> labels(RecyclerView recycler) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(R.id.recyclerview_item_text);
            if (text != null) labels.add(text.getText().toString());
        }
        return labels;
    }

    @Test
    public void firstStartFillsGridAndDock() throws Exception {
        MainActivity activity = start();
        List<String> grid = labels(activity.findViewById(R.id.appsRecycler));
        List<String> dock = labels(activity.findViewById(R.id.dockRecycler));
        assertTrue(grid.toString(), grid.contains("Mail") && grid.contains("Notes"));
        assertEquals("[Dialer]", dock.toString());
    }
}
