/*
 * Robolectric tests cover the home screen's widget editor, using providers registered with the
 * shadow AppWidgetManager. Before each test, two apps and three providers are installed: a
 * resizable Clock, a fixed-size Weather with a configure activity, and a keyguard-only provider
 * the editor is expected to leave out. Binding is allowed and MainActivity is started. Helpers
 * open the editor, wait until both home providers are listed, read row labels by adapter position,
 * and tap a row's add/remove button. allocateNext fixes the id the host hands out next, so tests
 * can tell which widget view ends up where on the page after each action.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AppWidgetProviderInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private ShadowAppWidgetManager widgets;
    private AppWidgetProviderInfo clock;
    private AppWidgetProviderInfo weather;
    /**
     * Kept so a test can destroy the activity and start a new one on the same stored state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void installProviders() throws Exception {
        installApp("com.example.clock", "Clock");
        installApp("com.example.weather", "Weather");
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        clock = provider("com.example.clock", "Clock", AppWidgetProviderInfo.RESIZE_BOTH, null);
        weather = provider("com.example.weather", "Weather", AppWidgetProviderInfo.RESIZE_NONE,
                new ComponentName("com.example.weather", "com.example.weather.Configure"));
        // Same package as Weather but keyguard-only, so it must not appear among the editor's home
        // screen rows.
        AppWidgetProviderInfo lockScreenOnly = provider("com.example.weather", "Lock weather", AppWidgetProviderInfo.RESIZE_NONE, null);
        lockScreenOnly.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        widgets.addInstalledProvider(clock);
        widgets.addInstalledProvider(weather);
        widgets.addInstalledProvider(lockScreenOnly);
        // With binding allowed, adding a widget needs no bind request; one test turns this off to
        // force the request.
        widgets.setAllowedToBindAppWidgets(true);
        controller = startHome();
        activity = controller.get();
    }

    /**
     * The receiver name is the package, the label without spaces and "Widget": "Lock weather"
     * gives com.example.weather.LockweatherWidget. Every provider is home-screen, with a 110 by 40
     * minimum size and a 40 by 40 minimum resize.
     */
    private static AppWidgetProviderInfo provider(String packageName, String label, int resizeMode, ComponentName configure) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        receiver.name = packageName + "." + label.replace(" ", "") + "Widget";
        receiver.nonLocalizedLabel = label;
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = packageName;
        AppWidgetProviderInfo info = AppWidgetProviderInfoBuilder.newBuilder().setProviderInfo(receiver).build();
        // Set to the same name as the receiver so the provider component and receiver agree.
        info.provider = new ComponentName(packageName, receiver.name);
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        info.minWidth = 110;
        info.minHeight = 40;
        info.minResizeWidth = 40;
        info.minResizeHeight = 40;
        info.resizeMode = resizeMode;
        info.configure = configure;
        return info;
    }

    private RecyclerView openEditor() throws Exception {
        activity.findViewById(R.id.widgetsEditButton).performClick();
        idle();
        return loaded((RecyclerView) activity.findViewById(R.id.widgetEditRecyclerView));
    }

    private RecyclerView loaded(final RecyclerView editor) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Save becoming enabled, together with both labels present, is taken as the sign
                // that the editor finished loading.
                return editor.getAdapter() != null && activity.findViewById(R.id.widgetEditSave).isEnabled()
                        && rows(editor).contains("Weather") && rows(editor).contains("Clock");
            }
        });
        return editor;
    }

    /**
     * Labels come in adapter order, from either the widget text or the section header. A row that
     * is not laid out, or has neither view, reads "?".
     */
    private static List<String> rows(RecyclerView editor) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < editor.getAdapter().getItemCount(); i++) {
            View row = editor.getLayoutManager().findViewByPosition(i);
            TextView text = row == null ? null : (TextView) row.findViewById(R.id.recyclerview_widget_text);
            if (text == null && row != null) text = row.findViewById(R.id.recyclerview_widget_section_header);
            rows.add(text == null ? "?" : text.getText().toString());
        }
        return rows;
    }

    private static View row(RecyclerView editor, String label) {
        // A missing label gives index -1, so the lookup returns null and the caller fails on it.
        return editor.getLayoutManager().findViewByPosition(rows(editor).indexOf(label));
    }

    private void toggle(RecyclerView editor, String label) {
        // The same button adds a row from Available and removes one from Added.
        row(editor, label).findViewById(R.id.recyclerView_widget_remove).performClick();
        idle();
    }

    private void close(int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    private ViewGroup widgetsPage() {
        return activity.findViewById(R.id.widgetsContainer);
    }

    private void allocateNext(int id) {
        // The shadow host hands out this id on its next allocation, so the test knows which id the
        // added widget gets.
        ShadowAppWidgetHost host = shadowOf(activity.getWidgetManager().getAppWidgetHost());
        host.setAppWidgetIdToAllocate(id);
    }

    @Test
    public void editorListsTheHomeScreenProviders() throws Exception {
        activity.findViewById(R.id.widgetsEditButton).performClick();
        // one task at a time up to the editor's adapter, so the rows it gets later are all seen
        RecyclerView editor = null;
        for (int i = 0; (editor == null || editor.getAdapter() == null) && i < 2000; i++) {
            // Sleeping 5 ms while the looper is idle gives background work time to post. The loop
            // stops after 2000 passes.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            editor = activity.findViewById(R.id.widgetEditRecyclerView);
        }
        final List<Integer> inserted = new ArrayList<>();
        editor.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // Weather is listed before Clock, and the keyguard-only provider is absent.
        assertEquals("[Added widgets, Available widgets, Weather, Clock]", rows(loaded(editor)).toString());
        // Two separate inserts, at positions 2 and 3, follow the two headers.
        assertEquals("[2, 3]", inserted.toString());
    }

    @Test
    public void anAddedWidgetIsSavedAndShownAfterARestart() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(7);
        toggle(editor, "Clock");
        // The added widget moves under the Added header and leaves Available.
        assertEquals("[Added widgets, Clock, Available widgets, Weather]", rows(editor).toString());
        close(R.id.widgetEditSave);
        assertEquals(1, widgetsPage().getChildCount());

        // A full teardown and fresh start must show the saved widget again, with the same id 7.
        controller.pause().stop().destroy();
        activity = startHome().get();
        assertEquals(1, widgetsPage().getChildCount());
        assertEquals(7, ((AppWidgetHostView) widgetsPage().getChildAt(0)).getAppWidgetId());
    }

    @Test
    public void aWidgetWithAConfigureActivityIsAddedOnceConfigured() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(8);
        toggle(editor, "Weather");
        // Weather has a configure activity, so adding it starts that activity for a result. The
        // widget is kept only after OK comes back with id 8.
        ShadowActivity.IntentForResult configure = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        idle();
        close(R.id.widgetEditSave);
        assertEquals(1, widgetsPage().getChildCount());
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(9);
        toggle(editor, "Clock");
        close(R.id.widgetEditCancel);
        assertEquals(0, widgetsPage().getChildCount());
        activity.findViewById(R.id.widgetsEditButton).performClick();
        idle();
        assertEquals("[Added widgets, Available widgets, Weather, Clock]", rows(openEditor()).toString());
    }

    @Test
    public void aFailedBindPutsTheWidgetBackAmongTheAvailable() throws Exception {
        // With binding refused, adding starts an ACTION_APPWIDGET_BIND request instead.
        widgets.setAllowedToBindAppWidgets(false);
        RecyclerView editor = openEditor();
        allocateNext(10);
        toggle(editor, "Clock");
        ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        idle();
        // After the cancelled bind, Clock returns to Available ahead of Weather, the reverse of
        // the initial order.
        assertEquals("[Added widgets, Available widgets, Clock, Weather]", rows(editor).toString());
    }

    @Test
    public void resizeAndRemoveChangeWhatSaveStores() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(11);
        toggle(editor, "Clock");
        // Tapping an added row opens its size settings.
        row(editor, "Clock").performClick();
        idle();
        WidgetSizePicker width = row(editor, "Clock").findViewById(R.id.recyclerview_widget_width_settings);
        // The picker's second child is its SeekBar. The listener is called directly with maximum
        // progress, and the widget is expected to fill the page width.
        SeekBar seekBar = (SeekBar) width.getChildAt(1);
        width.onProgressChanged(seekBar, seekBar.getMax(), true);
        close(R.id.widgetEditSave);
        int pageWidth = widgetsPage().getWidth();
        assertEquals(pageWidth, widgetsPage().getChildAt(0).getLayoutParams().width);

        editor = openEditor();
        // Tapping the button on an added row removes it, and saving leaves the page empty.
        toggle(editor, "Clock");
        close(R.id.widgetEditSave);
        assertEquals(0, widgetsPage().getChildCount());
    }

    @Test
    public void uninstallingAProviderRemovesItsWidgets() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(12);
        toggle(editor, "Clock");
        close(R.id.widgetEditSave);
        assertEquals(1, widgetsPage().getChildCount());

        uninstallApp("com.example.clock");
        // Both the uninstall and the broadcast are needed; the page drops the provider's widget
        // once the broadcast arrives.
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.clock");
        assertEquals(0, widgetsPage().getChildCount());
    }

    @Test
    public void theHeaderOfAnEmptySectionIsHidden() throws Exception {
        RecyclerView editor = openEditor();
        // Position 0 is the empty Added header, expected to be scaled to zero height. The
        // non-empty Available header keeps scale 1.
        View installedHeader = editor.getLayoutManager().findViewByPosition(0).findViewById(R.id.recyclerview_widget_section_header);
        assertEquals(0f, installedHeader.getScaleY(), 0f);
        assertNotNull(row(editor, "Available widgets"));
        assertEquals(1f, row(editor, "Available widgets").findViewById(R.id.recyclerview_widget_section_header).getScaleY(), 0f);
    }

    @Test
    public void draggingAWidgetBelowAnotherReordersThem() throws Exception {
        RecyclerView editor = openEditor();
        allocateNext(13);
        toggle(editor, "Clock");
        allocateNext(14);
        toggle(editor, "Weather");
        // Weather needs configuring, so its configure result with id 14 is delivered before the
        // rows are checked.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 14));
        idle();
        assertEquals("[Added widgets, Clock, Weather, Available widgets]", rows(editor).toString());

        View clock = row(editor, "Clock");
        // The touch starts at Clock's centre. x assumes the row starts at the editor's left edge.
        float x = clock.getWidth() / 2f;
        float y = clock.getTop() + clock.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms before moving gives a long press time to start the drag.
        idleFor(1000);
        // Ten steps of one sixth of a row height each move the touch about 1.7 rows down, past
        // Weather's centre.
        for (int step = 1; step <= 10; step++) {
            editor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * clock.getHeight() / 6f, 0));
            idle();
        }
        editor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + clock.getHeight() * 10 / 6f, 0));
        idleFor(1000);
        assertEquals("[Added widgets, Weather, Clock, Available widgets]", rows(editor).toString());

        close(R.id.widgetEditSave);
        // Save stores the dragged order, so Weather (14) is now the first view on the page and
        // Clock (13) the second.
        assertEquals(14, ((AppWidgetHostView) widgetsPage().getChildAt(0)).getAppWidgetId());
        assertEquals(13, ((AppWidgetHostView) widgetsPage().getChildAt(1)).getAppWidgetId());
    }
}
