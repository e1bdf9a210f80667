/*
 * Shows a grid of wallpapers for the WallpaperResource passed in the intent. The list is loaded
 * through GetWallpaperData and the images through WallpapersAdapter, and this activity listens to
 * both and to pull-to-refresh. A spinner dialog covers the list load; a second dialog then counts
 * image loads up to visibleItems. isRunning, set in onCreate and onResume and cleared in onPause,
 * gates the dialogs and the error path of onWallpaperLoadFailure. Tapping an item opens
 * WallpaperBigImage with the whole list and the tapped position, and onActivityResult reports
 * whether saving succeeded.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.WallpaperResource;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters.WallpapersAdapter;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network.GetWallpaperData;
import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PreloadedWallpapersActivity extends AppCompatActivity implements WallpapersAdapter.WallpapersAdapterListener, GetWallpaperData.WallpaperDataLoadedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Grid gaps are given in dp and converted to pixels with DisplayUtils.dpToPx.
     */
    public  static final int        HORIZONTAL_SPACING      = 4;
    public  static final int        VERTICAL_SPACING        = 4;
    /**
     * Matched in onActivityResult to recognise the result from WallpaperBigImage.
     */
    public static final int WALLPAPER_REQUEST_CODE = 1986;
    private SwipeRefreshLayout      swipeRefreshLayout;

    private WallpapersAdapter       wallpapersAdapter;
    private GetWallpaperData        getWallpaperData;
    private GridView                wallpapersGridView;

    private WallpaperResource       wallpaperResource;
    private Display                 defaultDisplay;

    /**
     * Replaced by each completed load; the adapter shows it and item clicks pass it to
     * WallpaperBigImage.
     */
    private List<WallpaperData> list = new ArrayList<>();

    private MaterialDialog materialDialog;
    private MaterialDialog materialDialogLoadData;
    /**
     * Upper bound of the image progress dialog and of the counting in onImageLoaded.
     */
    private int visibleItems = 0;

    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_wallpapers);

        defaultDisplay          = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics  = getResources().getDisplayMetrics();

        // onWallpaperItemClick switches on this value, so the intent must carry it or that switch
        // throws NullPointerException.
        wallpaperResource       = (WallpaperResource) getIntent().getSerializableExtra("wallpaper.resource");

        swipeRefreshLayout      = (SwipeRefreshLayout) findViewById(R.id.preloaded_wallpapers_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // calculateImageWidth reads defaultDisplay, so the display must be fetched above first.
        wallpapersAdapter       = new WallpapersAdapter(calculateImageWidth(metrics), list);
        wallpapersAdapter.setWallpapersAdapterListener(this);

        getWallpaperData        = new GetWallpaperData(wallpaperResource);
        getWallpaperData.setWallpaperDataLoadedListener(this);
        // isRunning becomes true only at the end of onCreate, so loading callbacks that arrive
        // before then show no dialogs.
        getWallpaperData.getData();

        wallpapersGridView      = (GridView) findViewById(R.id.preloaded_wallpapers_grid_view);
        wallpapersGridView.setVerticalScrollBarEnabled(false);
        wallpapersGridView.setAdapter(wallpapersAdapter);
        wallpapersGridView.setHorizontalSpacing(DisplayUtils.dpToPx(HORIZONTAL_SPACING));
        wallpapersGridView.setVerticalSpacing(DisplayUtils.dpToPx(VERTICAL_SPACING));
        // With 5, the image dialog counts up to five loaded images.
        visibleItems = 5;

        wallpapersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onWallpaperItemClick(position);
            }
        });

        ViewCompat.setNestedScrollingEnabled(wallpapersGridView, true);

        setActivityIsRunning();
    }

    private void initInterstitial() {
    }

    /**
     * Both cases start the same screen; any other resource value starts nothing.
     */
    public void onWallpaperItemClick(int position) {
        Intent i = new Intent(this, WallpaperBigImage.class);
        switch (wallpaperResource) {
            case PREMIUM: {
                // The list goes into a wrapper so it can be put into the intent, and the position
                // selects the starting wallpaper.
                i.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                i.putExtra("ios.current.item", position);
                startActivityForResult(i, WALLPAPER_REQUEST_CODE);
                initInterstitial();
            }
            break;
            case STANDARD: {
                i.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                i.putExtra("ios.current.item", position);
                startActivityForResult(i, WALLPAPER_REQUEST_CODE);
                initInterstitial();
            }
            break;
        }
    }

    public void setActivityIsRunning() {
        isRunning = true;
    }

    public void setActivityIsNotRunning() {
        isRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityIsNotRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityIsRunning();
    }

    /**
     * Half the screen width minus 8 dp. For example, with a width of 1080 px and dpToPx(8)
     * returning 24, the result is 540 - 24 = 516 px.
     */
    public int calculateImageWidth(DisplayMetrics metrics) {
        int screenSize = DisplayUtils.getScreenWidth(defaultDisplay);
        return (screenSize/2 - DisplayUtils.dpToPx(8));
    }

    @Override
    public void onWallpaperDataStartLoading() {
        // While paused, no dialog is created and the refresh spinner isn't started.
        if (isRunning) {
            materialDialogLoadData = new MaterialDialog.Builder(this)
                    .title("Loading data")
                    .progress(true, 100, false)
                    .show();
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onWallpaperDataLoaded(List<WallpaperData> mlist) {
       // Dismisses the loading dialog from the start-loading callback, if one was shown. The list
       // is taken and the loading ended even while paused; only the image dialog needs the screen.
       if  (materialDialogLoadData != null) {
           materialDialogLoadData.dismiss();
       }
        // Uses a determinate bar with max visibleItems, which onImageLoaded advances.
        if (isRunning) {
           materialDialog = new MaterialDialog.Builder(this)
                   .title("Loading images")
                   .content("Downloading images")
                   .progress(false, visibleItems, false)
                   .show();
        }

           list = mlist;
           // A null result still replaces the list field, but the adapter keeps its previous list.
           if (list != null) {
               wallpapersAdapter.setList(mlist);
           }
        // Ends the pull-to-refresh spinner even when the screen is paused.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * The REFRESH action restarts the load by hand and turns the refresh spinner back on while it
     * runs.
     */
    public void showErrorSnackBar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_settings_wallpaper_coordinate_layout),
                "CONNECTION ERROR", Snackbar.LENGTH_LONG).setAction("REFRESH", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefreshLayout.setRefreshing(true);
                getWallpaperData.getData();
            }
        });
        snackbar.show();
    }

    @Override
    public void onWallpaperLoadFailure(Throwable t) {
        // The failure is always logged. Dialog cleanup and the snackbar only happen while the
        // screen is running.
        Log.e("Wallpaper", "onWallpaperLoadFailure: " + t.getMessage());
        if(isRunning) {
            if(materialDialogLoadData != null) {
                materialDialogLoadData.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);

            if(materialDialog!=null) {
                materialDialog.dismiss();
            }
            showErrorSnackBar();
        }

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the whole list, which runs the same start-loading and loaded
        // callbacks again.
        getWallpaperData.getData();
    }

    @Override
    public void onImageLoaded() {
        // Advances one step per loaded image and dismisses on the first load after the bar is
        // full. With max 5, loads one to five move the bar from 0 to 5, and the sixth load finds 5
        // equal to max and dismisses the dialog.
        if (materialDialog != null) {
            if (materialDialog.getCurrentProgress() != materialDialog.getMaxProgress()
                    && materialDialog.getCurrentProgress() <= visibleItems) {
                materialDialog.incrementProgress(1);
            } else {
                if(materialDialog != null) {
                    materialDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onImageLoadingError() {
        // Unlike onWallpaperLoadFailure, this path doesn't check isRunning before showing the
        // snackbar.
        Log.e("Wallpaper", "onImageLoadingError: ");
            if (materialDialog != null) {
                materialDialog.dismiss();
            }
            showErrorSnackBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from WallpaperBigImage is handled; other results leave the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == WALLPAPER_REQUEST_CODE) {
                if (data.getBooleanExtra("wallpaper.result.extra.save",false)) {
                    new MaterialDialog.Builder(this)
                            .content("Wallpaper saved successfully")
                            .positiveText("OK")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                // Checked separately from the save extra, so both dialogs would show if both
                // extras were true.
                if (data.getBooleanExtra("wallpaper.result.extra.error", false)) {
                    new MaterialDialog.Builder(this)
                            .title("Error")
                            .content("Error when saving wallpaper")
                            .positiveText("OK")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }
}
