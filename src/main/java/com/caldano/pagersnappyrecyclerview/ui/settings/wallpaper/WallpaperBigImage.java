/*
 * Browses a wallpaper list passed in as a serialized extra, one full-screen image at a time, with
 * previous and next buttons that stop at the ends. Set writes the shown image to the system
 * wallpaper on a background thread. Only on success does it save its full and blurred urls to the
 * shared preferences, where the home screen reads them on resume. The activity then finishes with
 * RESULT_OK, and a boolean extra named by either RESULT_EXTRA_SAVE or RESULT_EXTRA_ERROR tells the
 * caller which outcome occurred.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows one wallpaper of a list full screen, moves to its neighbours and sets the one shown as the
 * launcher and system wallpaper. The result tells the caller whether it was saved.
 */
public class WallpaperBigImage extends AppCompatActivity implements View.OnClickListener, Callback {
    public static final String EXTRA_LIST = "ios.wallpaper.list";
    public static final String EXTRA_CURRENT_ITEM = "ios.current.item";
    public static final String RESULT_EXTRA_SAVE = "wallpaper.result.extra.save";
    public static final String RESULT_EXTRA_ERROR = "wallpaper.result.extra.error";

    private List<WallpaperData> list;
    /**
     * Index into list; it starts at EXTRA_CURRENT_ITEM, or 0 when that extra is absent.
     */
    private int current;
    private ImageView imageView;
    private LoaderLayout loaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_big_image);
        list = ((WallpaperDataWrapper) getIntent().getSerializableExtra(EXTRA_LIST)).getList();
        current = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);

        imageView = (ImageView) findViewById(R.id.wallpaper_big_image);
        loaderLayout = (LoaderLayout) findViewById(R.id.wallpaper_big_image_loader);
        findViewById(R.id.wallpaper_big_image_previous).setOnClickListener(this);
        findViewById(R.id.wallpaper_big_image_next).setOnClickListener(this);
        findViewById(R.id.wallpaper_big_image_set).setOnClickListener(this);
        showCurrent();
    }

    private void showCurrent() {
        loaderLayout.showLoadingMessage();
        // This activity is the Picasso callback, so onSuccess hides the loader and onError swaps
        // it for the error message.
        Picasso.with(this).load(list.get(current).getUrl()).into(imageView, this);
    }

    @Override
    public void onSuccess() {
        loaderLayout.hideLoadingMessage();
    }

    @Override
    public void onError() {
        loaderLayout.showErrorMessage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wallpaper_big_image_previous:
                if (current > 0) {
                    current--;
                    showCurrent();
                }
                break;
            case R.id.wallpaper_big_image_next:
                // In a list of 5, next stops at index 4 and previous stops at 0, so the index
                // never leaves the list.
                if (current < list.size() - 1) {
                    current++;
                    showCurrent();
                }
                break;
            case R.id.wallpaper_big_image_set:
                setWallpaper(list.get(current));
                break;
        }
    }

    /**
     * The system wallpaper is downloaded off the main thread; the launcher keeps the urls, which
     * it loads itself.
     */
    private void setWallpaper(final WallpaperData wallpaper) {
        loaderLayout.showLoadingMessage();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = WallpaperUtils.setSystemWallpaper(Uri.parse(wallpaper.getUrl()), getApplicationContext());
                // The result is delivered on the main thread, where finish and setResult belong.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(wallpaper, saved);
                    }
                });
            }
        }).start();
    }

    private void finishWithResult(WallpaperData wallpaper, boolean saved) {
        if (saved) {
            SharedPrefsManager.setWallpaper(this, wallpaper.getUrl());
            SharedPrefsManager.setBlurredWallpaper(this, wallpaper.getBurl());
        }
        Intent result = new Intent();
        // The result code is RESULT_OK in both cases, so callers must check which extra is set:
        // RESULT_EXTRA_SAVE means the wallpaper was saved, RESULT_EXTRA_ERROR means it was not.
        result.putExtra(saved ? RESULT_EXTRA_SAVE : RESULT_EXTRA_ERROR, true);
        setResult(RESULT_OK, result);
        finish();
    }
}
