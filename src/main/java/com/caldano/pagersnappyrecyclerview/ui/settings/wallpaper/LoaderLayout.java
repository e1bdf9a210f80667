/*
 * Compound view that inflates its content into itself and switches between a loading state
 * (progress bar and loading text) and an error state (error image and error text). Every hide
 * method sets the whole layout GONE and every show method sets it VISIBLE. Each show method hides
 * the other state's indicator, so only one of the two states is visible. The hide methods also
 * reset the text and the error image to defaults, so the next show starts from a known state.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class LoaderLayout extends RelativeLayout {
    private RelativeLayout          root;
    private TextView                messageTextView;
    private ImageView               errorImageView;
    private MaterialProgressBar     loadingProgressBar;

    public LoaderLayout(Context context) {
        super(context);

        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // With attachToRoot true, inflate returns this view itself, which is why the cast to
        // RelativeLayout works.
        root = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.loader_layout_content, this, true);

        messageTextView     = (TextView) root.findViewById(R.id.loader_layout_content_text_view);
        errorImageView      = (ImageView) root.findViewById(R.id.loader_layout_content_error_image);
        loadingProgressBar  = (MaterialProgressBar) root.findViewById(R.id.loader_layout_content_progress_bar);

        // The error image starts hidden; only showErrorMessage makes it visible.
        errorImageView.setVisibility(GONE);
        errorImageView.setImageResource(R.drawable.icon_settings);
    }


    public void showLoadingMessage() {
        hideErrorMessage();

        // Needed because hideErrorMessage just set the whole layout GONE.
        setVisibility(VISIBLE);
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(VISIBLE);
    }

    public void hideLoadingMessage() {
        setVisibility(GONE);
        messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
        loadingProgressBar.setVisibility(GONE);
    }

    public void showErrorMessage() {
        setVisibility(VISIBLE);

        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        // Hides the spinner so a loading state shown earlier doesn't overlap the error.
        loadingProgressBar.setVisibility(GONE);
        errorImageView.setVisibility(VISIBLE);
    }

    public void hideErrorMessage() {
        setVisibility(GONE);

        messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
        errorImageView.setImageResource(R.drawable.icon_settings);
        errorImageView.setVisibility(GONE);
    }

    public void hideMessage() {
        setVisibility(GONE);
    }

}
