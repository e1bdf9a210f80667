/*
 * Turns a list of WallpaperData into grid cells. Each cell is a rounded-corner image view whose
 * width comes from the constructor and whose height follows from that width. Picasso loads the
 * item's thumbnail URL into the cell, showing a placeholder until it arrives. setList swaps the
 * backing list and asks the parent to redraw. Each load's success or error is passed to the
 * listener, so the listener must be set before any view is requested, because the callbacks call
 * it directly.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperData;
import com.caldano.pagersnappyrecyclerview.ui.view.RoundedCornersImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WallpapersAdapter extends BaseAdapter {
    private int imageWidth;
    private List<WallpaperData> list;
    public WallpapersAdapterListener wallpapersAdapterListener;

    public void setWallpapersAdapterListener(WallpapersAdapterListener wallpapersAdapterListener) {
        this.wallpapersAdapterListener = wallpapersAdapterListener;
    }

    public WallpapersAdapter(int imageWidth, List<WallpaperData> list) {
        this.imageWidth = imageWidth;
        this.list = list;
    }

    public void setList(List<WallpaperData> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the list element; code needing the
        // WallpaperData must index the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoundedCornersImageView imageView;
        // A recycled view offered by the parent is reused as is, so layout params and scale type
        // are set only when a cell is first built.
        if (convertView == null) {
            imageView = new RoundedCornersImageView(parent.getContext());
            // Height is the width times 1.77, truncated to int; a width of 100 gives a height of
            // 177.
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, ((int) (imageWidth * 1.77))));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (RoundedCornersImageView) convertView;
        }
        // With an empty list no load is started.
        if (list.size() > 0) {
            Picasso.with(parent.getContext())
                    .load(list.get(position).getTurl())
                    .placeholder(R.drawable.placeholder)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            wallpapersAdapterListener.onImageLoaded();
                        }

                        @Override
                        public void onError() {
                            wallpapersAdapterListener.onImageLoadingError();
                        }
                    });
        }
        return (imageView);
    }

    /**
     * Receives one call per thumbnail load, telling success apart from error.
     */
    public interface WallpapersAdapterListener {
        void onImageLoaded();

        void onImageLoadingError();
    }
}
