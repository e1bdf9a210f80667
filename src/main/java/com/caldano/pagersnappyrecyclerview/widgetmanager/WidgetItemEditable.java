/*
 * Models one row of the widget editor. A row is either a provider entry, with its icon, label, a
 * preview loaded on first expand, and flags for removal and expanded details, or a section header
 * that holds only a label. WidgetEditableViewHolder binds a row to the adapter and forwards taps,
 * drags and size-picker changes to it, while partial updates arrive through changeInstalledState
 * and changeDetailsDisplayState. WidgetSectionViewHolder reuses that holder's lifecycle but
 * collapses its header whenever the section it names is empty.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.R;

class WidgetItemEditable  extends WidgetItem {
    private boolean mRemovedFlag = false;
    private boolean mIsExpanded = false;
    private AppWidgetProviderInfo providerInfo;
    private Drawable icon;
    private String label;
    private Drawable preview;

    /**
     * Uses the mutable WidgetItem constructor, so the setWidth and setHeight calls at the end are
     * allowed. From Lollipop on, the framework loads the icon and label; below that, the icon
     * comes from the provider package's resources, and if that package is not found, icon and
     * label stay null.
     */
    WidgetItemEditable(int widgetId, int width, int height, Context context, AppWidgetProviderInfo widgetProviderInfo){
        super(widgetId);

        this.providerInfo = widgetProviderInfo;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = widgetProviderInfo.loadIcon(context, 0);
            label = widgetProviderInfo.loadLabel(context.getPackageManager());

        } else {
            try {
                String packageName = widgetProviderInfo.provider.getPackageName();
                Resources resources = context.getPackageManager().getResourcesForApplication(packageName);

                icon = resources.getDrawable(widgetProviderInfo.icon);
                label = widgetProviderInfo.label;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        setWidth(width);
        setHeight(height);
    }

    /**
     * Section header entry with id -1 and no provider, icon or preview; its label is the header
     * text that WidgetSectionViewHolder.bind compares against.
     */
    WidgetItemEditable(String sectionText){
        super(-1);
        this.label = sectionText;
    }

    @Override
    public String toString(){
        return String.valueOf(getWidgetId());
    }

    void onRemoved(){
        this.mRemovedFlag = true;
    }

    void onAdded(){
        this.mRemovedFlag = false;
    }

    /**
     * Needs both a bound id and no pending removal. An entry the user removed keeps its id but
     * counts as not added until onAdded or onWidgetIdBound runs.
     */
    boolean isAdded(){
        return hasValidWidgetId() && !mRemovedFlag;
    }

    /**
     * Flips the flag and returns the new state.
     */
    boolean toggleDetailsShown() {
        return (mIsExpanded = !mIsExpanded);
    }

    void hideDetails(){
        mIsExpanded = false;
    }

    /**
     * Binding also clears the removed flag, so a newly bound entry counts as added.
     */
    void onWidgetIdBound(int widgetId){
        setWidgetId(widgetId);
        mRemovedFlag = false;
    }

    AppWidgetProviderInfo getProviderInfo(){
        return providerInfo;
    }

    String getLabel(){
        return label;
    }

    static class WidgetSectionViewHolder extends WidgetEditableViewHolder{

        private TextView sectionText;

        public WidgetSectionViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void init(View itemView) {
            sectionText = (TextView)itemView.findViewById(R.id.recyclerview_widget_section_header);
        }

        @Override
        void bind(WidgetEditorAdapter adapter, WidgetItemEditable item) {
            sectionText.setText(item.label);
            Context context = sectionText.getContext();
            // The header text is compared with the two section strings: the installed header
            // collapses to scaleY 0 when items is empty, and the available header does so when
            // available_widgets is empty.
            if((  (item.label.equals(context.getString(R.string.widgets_installed)) && adapter.items.isEmpty())
                    || (item.label.equals(context.getString(R.string.widgets_available)) && adapter.available_widgets.isEmpty()))){
                sectionText.setScaleY(0f);
            } else {
                sectionText.setScaleY(1f);
            }
        }

        @Override
        void unbind() {

        }

        @Override
        void changeInstalledState(WidgetItemEditable item, WidgetEditorAdapter.Payload payload) {
            // Payload INSTALLED animates the header back to full height; any other payload
            // animates it shut.
            if(payload == WidgetEditorAdapter.Payload.INSTALLED){
                sectionText.animate().scaleY(1f);
            } else {
                sectionText.animate().scaleY(0f);
            }
        }

        @Override
        void changeDetailsDisplayState(Context context, WidgetItemEditable item, WidgetEditorAdapter.Payload payload) {

        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onClick(View view) {

        }
    }

    static class WidgetEditableViewHolder extends RecyclerView.ViewHolder
            implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, WidgetSizePicker.SizePickerCallback {

        private TextView text;
        private ImageView icon;
        private ImageView removeButton;
        private WidgetEditorAdapter adapter;
        private ImageView preview;
        private ViewGroup expandContainer;
        private TextView previewErrorText;
        private WidgetHeightPicker widgetHeightPicker;
        private WidgetWidthPicker widgetWidthPicker;

        /**
         * init runs inside the constructor, so a subclass that overrides it sets up its views
         * before its own constructor body runs.
         */
        WidgetEditableViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        void init(View itemView){
            icon = (ImageView)itemView.findViewById(R.id.recyclerview_widget_icon);
            text = (TextView)itemView.findViewById(R.id.recyclerview_widget_text);
            removeButton = (ImageView)itemView.findViewById(R.id.recyclerView_widget_remove);
            removeButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            expandContainer = (ViewGroup)itemView.findViewById(R.id.recyclerview_widget_settings_layout);
            preview = (ImageView)itemView.findViewById(R.id.recyclerview_widget_preview);
            previewErrorText = (TextView)itemView.findViewById(R.id.recyclerview_widget_preview_error_text);

            widgetWidthPicker = (WidgetWidthPicker)itemView.findViewById(R.id.recyclerview_widget_width_settings);
            widgetHeightPicker = (WidgetHeightPicker)itemView.findViewById(R.id.recyclerview_widget_height_settings);

            widgetWidthPicker.setCallback(this);
            widgetHeightPicker.setCallback(this);

            itemView.setOnLongClickListener(this);
        }

        void bind(WidgetEditorAdapter adapter, WidgetItemEditable item){
            this.adapter = adapter;
            text.setText(item.label);
            icon.setImageDrawable(item.icon);
            // Cancels any rotation still running from an earlier bind of this recycled view,
            // before the rotation is set directly below.
            removeButton.animate().cancel();

            widgetHeightPicker.initializeSize(item);
            widgetWidthPicker.initializeSize(item);

            Context context = removeButton.getContext();
            if(item.isAdded()) {
                removeButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.widgetDelete, null), PorterDuff.Mode.SRC_ATOP);
                removeButton.setRotation(0f);
            } else {
                removeButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.widgetAdd, null), PorterDuff.Mode.SRC_ATOP);
                // 405 degrees looks the same as 45, but animating between 0 and 405 in
                // changeInstalledState turns the button a full spin plus an eighth.
                removeButton.setRotation(45f + 360f);
            }

            if(item.mIsExpanded){
                expandContainer.setVisibility(View.VISIBLE);
                // The preview is loaded only in changeDetailsDisplayState, so an expanded item may
                // have none even though its provider declares one; the row then shows the error
                // text.
                if(item.providerInfo.previewImage != 0 && item.preview == null){
                    Log.w("WidgetViewHolder", "bind: expanding item that has no preview image loaded");
                }

                if(item.preview == null){
                    previewErrorText.setVisibility(View.VISIBLE);
                } else {
                    previewErrorText.setVisibility(View.GONE);
                }

                preview.setImageDrawable(item.preview);
                showSeekbars(item);
            } else {
                expandContainer.setVisibility(View.GONE);
                preview.setImageDrawable(null);
            }
        }

        /**
         * With the adapter cleared, every later click, touch, long click and seekbar callback does
         * nothing until the next bind.
         */
        void unbind(){
            adapter = null;
        }

        void changeInstalledState(WidgetItemEditable item, WidgetEditorAdapter.Payload payload) {
            Context context = removeButton.getContext();
            if(payload == WidgetEditorAdapter.Payload.INSTALLED) {
                removeButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.widgetDelete, null), PorterDuff.Mode.SRC_ATOP);
                removeButton.animate().rotation(0f);
            } else {
                removeButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.widgetAdd, null), PorterDuff.Mode.SRC_ATOP);
                removeButton.animate().rotation(45f + 360f);
            }
            showSeekbars(item);
        }

        void changeDetailsDisplayState(Context context, WidgetItemEditable item, WidgetEditorAdapter.Payload payload){
            if(payload == WidgetEditorAdapter.Payload.DETAILS_SHOW) {
                expandContainer.setVisibility(View.VISIBLE);
                // The first show loads the preview and stores it on the item, so later binds and
                // shows reuse it. Below Lollipop nothing is loaded when the provider has no
                // preview resource or its package is missing, and the error text appears instead.
                if (item.preview == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        item.preview = item.providerInfo.loadPreviewImage(context, 0);
                    } else {
                        if (item.providerInfo.previewImage != 0) {
                            try {
                                String packageName = item.providerInfo.provider.getPackageName();
                                Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
                                item.preview = resources.getDrawable(item.providerInfo.previewImage);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                preview.setImageDrawable(item.preview);
                showSeekbars(item);

                if (item.preview == null) {
                    previewErrorText.setVisibility(View.VISIBLE);
                } else {
                    previewErrorText.setVisibility(View.GONE);
                }

            } else {
                expandContainer.setVisibility(View.GONE);
            }
        }

        private void showSeekbars(WidgetItemEditable item){
            widgetHeightPicker.updateSeekbar(item);
            widgetWidthPicker.updateSeekbar(item);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN starts a drag; returning false leaves the event to the view's other
            // handlers.
            int action = MotionEventCompat.getActionMasked(motionEvent);

            if(action == MotionEvent.ACTION_DOWN) {
                if (adapter != null) {
                    adapter.startDrag(this);
                }
            }

            return false;
        }

        @Override
        public void onClick(View view) {
            if(adapter == null){
                return;
            }
            if(view == removeButton){
                adapter.toggleInstallState(this);
            } else {
                adapter.toggleDetailsShown(this);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(adapter != null) {
                // A long press collapses the row's details; returning false leaves the long click
                // unconsumed.
                adapter.hideDetails(getAdapterPosition());
            }
            return false;
        }

        @Override
        public int getMaxValue(WidgetSizePicker sizePicker) {
            // The width picker is bounded by the adapter's column count and any other picker by
            // its row count; the bound is 1 while the holder is unbound.
            return adapter != null ? (sizePicker == widgetWidthPicker ? adapter.getMaxWidgetColumns(): adapter.getMaxWidgetRows()) : 1;
        }

        @Override
        public void onSeekbarDragged(WidgetSizePicker sizePicker, int value) {
            if(adapter != null) {
                // The changed dimension is chosen by which picker sent the event.
                int changedValueType = sizePicker == widgetWidthPicker
                        ? WidgetEditorAdapter.SETTINGS_VALUE_WIDTH : WidgetEditorAdapter.SETTINGS_VALUE_HEIGHT;
                adapter.changeSeekbarValue(this, changedValueType, value);
            }
        }

    }

}
