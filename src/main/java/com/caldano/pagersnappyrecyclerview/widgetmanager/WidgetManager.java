/*
 * Shows the app widgets saved in WidgetDataSQL on the widgets page, and opens the widget editor
 * fragment from the edit button. The constructor registers for fragment lifecycle callbacks and
 * builds the page at once. showWidgets rebuilds the page from the database after every saved list
 * and every uninstalled package. The editor field is set only while an editor is open; it is
 * cleared when the editor's view is destroyed, right after finishEditing runs. Package install and
 * update events reach the editor only while it is open. onStart and onStop turn the widget host's
 * listening on and off, so the shown widgets receive updates only between them.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;

import java.util.List;

/**
 * Shows the saved widgets on the widgets page and runs the widget editor over it. The editor's
 * list is committed by its finishEditing once it closes.
 */
public class WidgetManager extends FragmentManager.FragmentLifecycleCallbacks implements View.OnClickListener,
        AppManager.PackageInstallationCallback {

    /**
     * Widget ids allocated earlier belong to the host with this id, so it has to stay the same
     * from one run to the next for saved widgets to be shown again.
     */
    private static final int APPWIDGET_HOST_ID = 1024;

    private final MainActivity activity;
    private final ViewGroup widgetsContainer;
    private final PersistentAppWidgetHost appWidgetHost;
    private final AppWidgetManager appWidgetManager;
    private final WidgetDataSQL widgetDataSQL;
    /**
     * Non-null only while an editor fragment is open. It keeps openEditor from adding a second
     * editor and lets package events reach the open one.
     */
    private WidgetEditorFragment editor;

    public WidgetManager(MainActivity activity, ViewGroup widgetsContainer, View editButton) {
        this.activity = activity;
        this.widgetsContainer = widgetsContainer;
        appWidgetHost = new PersistentAppWidgetHost(activity, APPWIDGET_HOST_ID);
        appWidgetManager = AppWidgetManager.getInstance(activity);
        widgetDataSQL = new WidgetDataSQL(activity);
        editButton.setOnClickListener(this);
        // Passing false reports only fragments of this activity's own manager, not nested child
        // fragments; that is enough to catch the editor added in openEditor.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(this, false);
        // The container may not be laid out yet at this point, which showWidgets covers by falling
        // back to the screen width.
        showWidgets();
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    List<WidgetItemEditable> loadWidgets() {
        return widgetDataSQL.loadSavedWidgetsForAdapter(activity, appWidgetManager);
    }

    /**
     * Persists the editor's list, then redraws the page so it shows the saved order and sizes at
     * once.
     */
    void saveWidgetItemList(List<WidgetItemEditable> widgetItems) {
        widgetDataSQL.saveWidgetList(widgetItems);
        showWidgets();
    }

    /**
     * One host view per saved widget, sized by its width and height in cells; a cell is a column
     * of the page.
     */
    private void showWidgets() {
        widgetsContainer.removeAllViews();
        int columns = activity.getResources().getInteger(R.integer.widget_cell_columns_count);
        // Before layout the container reports a width of 0, so the display width is used instead.
        // Example: a 1080 px width with 4 columns gives 270 px cells, so a widget 2 cells wide and
        // 1 high is laid out at 540 x 270 px.
        int pageWidth = widgetsContainer.getWidth() > 0 ? widgetsContainer.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int cellSize = pageWidth / columns;
        for (WidgetItem item : widgetDataSQL.loadSavedWidgetsForDisplay()) {
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(item.getWidgetId());
            // A saved id that the widget manager returns no provider info for is skipped rather
            // than drawn.
            if (info == null) {
                continue;
            }
            AppWidgetHostView hostView = appWidgetHost.createView(activity, item.getWidgetId(), info);
            widgetsContainer.addView(hostView, new LinearLayout.LayoutParams(cellSize * item.getWidth(), cellSize * item.getHeight()));
        }
    }

    @Override
    public void onClick(View view) {
        openEditor();
    }

    private void openEditor() {
        // Tapping the edit button again while the editor is open does nothing.
        if (editor != null) {
            return;
        }
        editor = WidgetEditorFragment.newInstance();
        // Adding the editor to the back stack means Back pops it; that destroys its view and leads
        // to onFragmentViewDestroyed.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.widgetEditorContainer, editor, WidgetEditorFragment.TAG)
                .addToBackStack(WidgetEditorFragment.TAG)
                .commit();
    }

    /**
     * Leaving the editor in any other way than its Save button drops the edits.
     */
    public void cancelEditing() {
        if (editor != null) {
            editor.setEditCancelled();
        }
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment fragment) {
        // Still attached here, so the editor can reach this manager through its activity.
        if (fragment == editor) {
            // Runs on every close of the editor. Clearing the field afterwards lets the edit
            // button open a new editor.
            editor.finishEditing();
            editor = null;
        }
    }

    public void onStart() {
        // Must be paired with onStop; the host views get updates only while listening.
        appWidgetHost.startListening();
    }

    public void onStop() {
        appWidgetHost.stopListening();
    }

    @Override
    public void onPackageInstalled(String packageName) {
        // Installs and updates matter only to an open editor, and the page itself is not redrawn
        // for them.
        if (editor != null) {
            editor.onPackageInstalled(packageName);
        }
    }

    @Override
    public void onPackageUpdated(String packageName) {
        if (editor != null) {
            editor.onPackageUpdated(packageName);
        }
    }

    @Override
    public void onPackageUninstalled(String packageName) {
        // The database is updated first, so the rebuild below reads the state after the removal;
        // the page is redrawn whether or not an editor is open.
        widgetDataSQL.onPackageRemoved(packageName);
        if (editor != null) {
            editor.onPackageUninstalled(packageName);
        }
        showWidgets();
    }
}
