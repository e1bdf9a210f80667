/*
 * Hosts the launcher's home screen: a two-page horizontal scroller with widgets on the first page
 * and the paged app grid with its dock on the second, plus the control panel that slides up from
 * below. onCreate wires the views and managers. It defers startHomeScreen until the grid recycler
 * has a size. That method builds the icon cache and both adapters, then starts DbBuildTask. When
 * the task finishes, loadGrids fills the grids from the database. Package changes reported by
 * AppManager are forwarded to the adapters, the folder manager and the widget manager, and are
 * ignored until the adapters exist.
 */
package com.caldano.pagersnappyrecyclerview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.SQLConstants;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterBase;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterDraggable;
import com.caldano.pagersnappyrecyclerview.slidingpanel.SlidingLayout;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderManager;
import com.caldano.pagersnappyrecyclerview.ui.view.HorizontalScrollViewWithEdge;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsManager;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsMethod;
import com.caldano.pagersnappyrecyclerview.widgetmanager.WidgetManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The home screen. Page 0 shows the widgets, page 1 the app grid with the dock and the page
 * indicator below it; folders, the control panel and the widget editor open over them.
 */
public class MainActivity extends AppCompatActivity implements PagingListener,
        AppManager.AppInstallationCallback, AppManager.PackageInstallationCallback,
        SlidingLayout.OnPanelInfoChangedListener, PermissionsManager.PermissionsManagerListener {

    /**
     * Icons kept in memory: a few pages' worth.
     */
    private static final int ICON_CACHE_PAGES = 4;

    /**
     * Creates the icon cache in startHomeScreen and is the source of every grid's content and of
     * icon invalidation.
     */
    private AppManager appManager;
    private EditModeManager editModeManager;
    private FolderManager folderManager;
    private WidgetManager widgetManager;
    private PermissionsManager permissionsManager;

    private View root;
    private ImageView wallpaperView;
    private HorizontalScrollViewWithEdge homePages;
    private PagingRecyclerView appsRecycler;
    private PagingRecyclerView dockRecycler;
    private TextView pageIndicator;
    private SlidingLayout slidingLayout;

    /**
     * Null until the posted startHomeScreen runs; the callbacks and onDestroy test it to tell
     * whether the grids and the icon cache exist yet.
     */
    private IconAdapterDraggable appsAdapter;
    private IconAdapterDraggable dockAdapter;
    /**
     * Set back to null by the task itself when it completes, so onDestroy only cancels a task
     * still running.
     */
    private DbBuildTask dbBuildTask;
    /**
     * Index over all home pages, where 0 is the widgets page, so the start value 1 is the first
     * grid page that startHomeScreen scrolls to.
     */
    private int pageNumber = 1;
    private int pageCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        root = findViewById(R.id.mainRoot);
        wallpaperView = (ImageView) findViewById(R.id.wallpaperView);
        homePages = (HorizontalScrollViewWithEdge) findViewById(R.id.homePages);
        appsRecycler = (PagingRecyclerView) findViewById(R.id.appsRecycler);
        dockRecycler = (PagingRecyclerView) findViewById(R.id.dockRecycler);
        pageIndicator = (TextView) findViewById(R.id.pageIndicator);
        slidingLayout = (SlidingLayout) findViewById(R.id.slidingPanel);

        // Each of the two pages is one screen wide.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // These widths are set before the first layout pass, so the scroller measures both pages
        // at full screen width from the start.
        findViewById(R.id.widgetsPage).getLayoutParams().width = screenWidth;
        findViewById(R.id.gridPage).getLayoutParams().width = screenWidth;
        homePages.setRecycler(appsRecycler, findViewById(R.id.homeFooter));
        homePages.setPagingListener(this);

        appManager = new AppManager(this);
        editModeManager = new EditModeManager();
        folderManager = new FolderManager(root);
        widgetManager = new WidgetManager(this, (ViewGroup) findViewById(R.id.widgetsContainer), findViewById(R.id.widgetsEditButton));

        permissionsManager = new PermissionsManager.PermissionsManagerBuilder(this)
                .permissionListener(this)
                .build();
        slidingLayout.setPermissionsManager(permissionsManager);
        slidingLayout.setPanelExpansionListener(this);
        // The panel rests below the screen; a drag that starts on the strip under the dock pulls
        // it up.
        findViewById(R.id.panelHandle).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The handle's events go to the panel with the panel passed as the view, so the
                // drag is handled as if it began on the panel; the return value tells the handle
                // whether the event was consumed.
                return slidingLayout.onTouch(slidingLayout, event);
            }
        });

        // The grid size is known once the recycler has been laid out.
        appsRecycler.post(new Runnable() {
            @Override
            public void run() {
                // Inside onCreate the recycler's width and height would still be 0, and the cell
                // size divisions below would yield 0.
                startHomeScreen();
            }
        });
    }

    private void startHomeScreen() {
        RecyclerGridParams mainParams = RecyclerGridParams.fromResource(this, RecyclerGridParams.MAIN_PARAMS);
        // Integer division truncates, e.g. a 1080 px wide grid with 4 columns gives 270 px cells,
        // and a 1000 px wide grid with 3 columns gives 333.
        int cellWidth = appsRecycler.getWidth() / mainParams.getColumns();
        int cellHeight = appsRecycler.getHeight() / mainParams.getRows();
        // The cache holds getPageSize() icons times ICON_CACHE_PAGES; with 20 icons per page that
        // is 80. It has to exist before the adapters are created, and appsAdapter being non-null
        // later implies it does.
        appManager.createIconCacheManager(mainParams.getPageSize() * ICON_CACHE_PAGES, cellWidth, cellHeight);

        // The grid is configured before the adapter is attached, so the first bind already uses
        // the main grid's rows and columns.
        appsRecycler.setupGrid(mainParams);
        appsAdapter = new IconAdapterDraggable(this, mainParams, IconAdapterBase.EXTRA_PAGE_DRAG_AND_OVERFILL);
        appsAdapter.setViewHoldersPrefix("M");
        appsAdapter.setup(appManager, editModeManager, folderManager);
        appsRecycler.setAdapter(appsAdapter);
        appsRecycler.setPagingListener(this);

        RecyclerGridParams dockParams = RecyclerGridParams.fromResource(this, RecyclerGridParams.BOTTOM_PARAMS);
        dockRecycler.setupGrid(dockParams);
        dockAdapter = new IconAdapterDraggable(this, dockParams, IconAdapterBase.EXTRA_PAGE_DISABLED);
        dockAdapter.setViewHoldersPrefix("D");
        dockAdapter.setup(appManager, editModeManager, folderManager);
        dockRecycler.setAdapter(dockAdapter);

        // The folder view takes its holders from the app grid's pool and uses the same cell size,
        // so icons moved in and out of folders can reuse views.
        folderManager.setupRecyclerView(appsRecycler.getRecycledViewPool(), appManager, editModeManager);
        folderManager.changeRecyclerSize(cellWidth, cellHeight);
        folderManager.setupRootWidthAndOffset(root.getWidth());

        homePages.scrollToPage(1);
        dbBuildTask = new DbBuildTask();
        // Started only after both adapters exist, because onPostExecute calls loadGrids, which
        // fills them.
        dbBuildTask.execute();
    }

    /**
     * Called once the icon database is in step with the installed apps.
     */
    private void loadGrids() {
        appsAdapter.setItems(appManager.getSqlInstance().loadContainersContent(SQLConstants.CONTAINER_MAIN_ID, 0), SQLConstants.CONTAINER_MAIN_ID);
        dockAdapter.setItems(appManager.getSqlInstance().loadContainersContent(SQLConstants.CONTAINER_BOTTOM_ID, 0), SQLConstants.CONTAINER_BOTTOM_ID);
        // The page count is read only after the items are set, because the recycler derives it
        // from the content it now holds.
        setPageCount(appsRecycler.getPageCount());
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        widgetManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        slidingLayout.onResume();
        // Read again on every resume, so a wallpaper chosen in the settings shows on return.
        Picasso.with(this).load(Uri.parse(SharedPrefsManager.getWallpaper(this))).fit().centerCrop().into(wallpaperView);
        Picasso.with(this).load(Uri.parse(SharedPrefsManager.getBlurredWallpaper(this))).into(slidingLayout);
    }

    @Override
    protected void onPause() {
        slidingLayout.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        widgetManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (dbBuildTask != null) {
            // cancel(false) does not interrupt the thread; the build stops because it polls
            // isInterrupted(), and a cancelled AsyncTask skips onPostExecute, so loadGrids never
            // runs on a destroyed activity.
            dbBuildTask.cancel(false);
        }
        widgetManager.cancelEditing();
        appManager.onDestroy();
        if (appsAdapter != null) {
            // Only when startHomeScreen has run; before that no icon cache manager was created.
            appManager.getIconCacheManager().recycleCache();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only closes the widget editor, without saving; the home screen itself stays.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The edit is cancelled before super pops the fragment, so the editor's changes are
            // dropped and not kept.
            widgetManager.cancelEditing();
            super.onBackPressed();
        }
    }

    //region Paging

    @Override
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        showPageIndicator();
    }

    @Override
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        showPageIndicator();
    }

    /**
     * One dot for the widgets page and one for each grid page; the current one is filled.
     */
    private void showPageIndicator() {
        StringBuilder dots = new StringBuilder();
        // There are pageCount + 1 dots: index 0 is the widgets page. For example, pageCount 3 and
        // pageNumber 2 give "○○●○".
        for (int page = 0; page <= pageCount; page++) {
            dots.append(page == pageNumber ? '●' : '○');
        }
        pageIndicator.setText(dots);
    }

    //endregion

    //region Package changes

    @Override
    public void onAppInstalled(List<AppData.AppDataStatic> insertedAppDatas) {
        // Install events can arrive before startHomeScreen has built the adapters; the new apps
        // are then picked up by the database revalidation and loaded by loadGrids.
        if (appsAdapter == null) return;
        appsAdapter.onAppInstalled(insertedAppDatas);
        setPageCount(appsRecycler.getPageCount());
    }

    @Override
    public void onAppUpdated(List<AppData.AppDataStatic> updatedAppDatas) {
        if (appsAdapter == null) return;
        for (AppData app : updatedAppDatas) {
            // Each cached icon file is dropped before the adapters and folders are told, so a
            // rebind does not read a stale icon from the cache.
            appManager.getIconCacheManager().destroyCachedFile(app);
        }
        appsAdapter.onAppUpdated(updatedAppDatas);
        dockAdapter.onAppUpdated(updatedAppDatas);
        folderManager.onAppUpdated(updatedAppDatas);
    }

    @Override
    public void onAppUninstalled(AppManager.UninstallPayload uninstallPayload) {
        if (appsAdapter == null) return;
        for (AppData app : uninstallPayload.getAppDatas()) {
            appManager.getIconCacheManager().destroyCachedFile(app);
        }
        appsAdapter.onAppUninstalled(uninstallPayload);
        dockAdapter.onAppUninstalled(uninstallPayload);
        folderManager.onAppUninstalled(uninstallPayload);
    }

    @Override
    public void onPackageInstalled(String packageName) {
        widgetManager.onPackageInstalled(packageName);
    }

    @Override
    public void onPackageUpdated(String packageName) {
        widgetManager.onPackageUpdated(packageName);
    }

    @Override
    public void onPackageUninstalled(String packageName) {
        widgetManager.onPackageUninstalled(packageName);
    }

    //endregion

    //region Control panel

    @Override
    public void onApplicationOpen(Intent intent) {
        try {
            // A stale shortcut or a removed app throws ActivityNotFoundException; the catch turns
            // this into a toast instead of a crash.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "App is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPanelHeightChanged(int panelHeight, float position) {
    }

    @Override
    public void onPanelStateChanged(SlidingLayout.PanelState panelState) {
    }

    @Override
    public void onPanelMoved(float position) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager was given this activity as its listener in onCreate, and it reports the
        // outcome through onPermissionGranted or onPermissionDenied.
        permissionsManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(String[] permissions, PermissionsMethod method) {
        if (method == PermissionsMethod.CAMERA) {
            // The flashlight button checks the permission again, now granted, and turns it on.
            slidingLayout.findViewById(R.id.sliding_l_flashlight).performClick();
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions, PermissionsMethod method) {
    }

    //endregion

    /**
     * Builds the icon database on first start, or brings it in step with the installed apps, off
     * the main thread while a dialog shows the progress.
     */
    private class DbBuildTask extends AsyncTask<Void, Integer, Boolean> implements AppManager.DbBuilderProgressCallback {

        private MaterialDialog progressDialog;
        /**
         * Volatile because it is written from the background build through onMaxProgressDetermined
         * and read on the main thread in onProgressUpdate.
         */
        private volatile int maxProgress;

        @Override
        protected void onPreExecute() {
            // The dialog starts with a max of 0 and cannot be dismissed by the user; the real max
            // comes with the first progress update.
            progressDialog = new MaterialDialog.Builder(MainActivity.this)
                    .content(R.string.db_building)
                    .progress(false, 0, true)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The task itself is passed as the progress callback, so the methods below run on the
            // background thread while the dialog updates run on the main thread.
            return appManager.revalidateInstalledPackages(this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The max is applied again on every update, because it only becomes known once the
            // build has counted the packages.
            progressDialog.setMaxProgress(maxProgress);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            dbBuildTask = null;
            // The grids are loaded whatever value the build returned.
            loadGrids();
        }

        @Override
        public void onMaxProgressDetermined(int maxProgress) {
            this.maxProgress = maxProgress;
            // Publishing 0 makes onProgressUpdate run at once, so the dialog shows the new max
            // before the first package is counted.
            publishProgress(0);
        }

        @Override
        public void onProgressChanged(int currentProgress, String packageName) {
            publishProgress(currentProgress);
        }

        @Override
        public boolean isInterrupted() {
            return isCancelled();
        }

        @Override
        public void onAppAdded(AppData appData) {
        }
    }
}
