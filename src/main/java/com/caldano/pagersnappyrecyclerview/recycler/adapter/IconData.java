/*
 * Base model for grid items and their view holders. An IconData holds a fixed item id and returns
 * its layout as the view type, and the fill layout marks an empty slot. For drag and drop,
 * startDragAndDrop builds a ClipData with a fixed label, appends id and type items through
 * inflateClipData and starts the platform drag; validateDragEvent checks that label, and
 * IconDataFactory reads the items back. IconViewHolder sends clicks and long clicks to the adapter
 * it is bound to and ignores them while unbound.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.IconCacheManager;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;

public abstract class IconData {
    /**
     * Used by IconDataFactory as the unset marker; any negative id is rejected when restoring.
     */
    public static final int INVALID_ID = -1;
    /**
     * Keys are stored as the text of a clip item, and the value as its html text.
     */
    static final String ITEM_ID = "ItemId";
    static final String ITEM_TYPE = "ItemType";
    private static final String ICONDATA_DRAG_AND_DROP_LABEL = "IconDataDragAndDrop";
    private final long itemId;

    //Declared by each item type, returns its layout
    public abstract int getVIEWTYPE();

    IconData(long itemId) {
        this.itemId = itemId;
    }

    /**
     * @param dragEvent Drag event to be validated
     * @return Is the event valid?
     */
    public static boolean validateDragEvent(DragEvent dragEvent) {
        // A drag with no label, or another label, is rejected.
        CharSequence label = dragEvent.getClipDescription().getLabel();
        if (label == null) {
            return false;
        } else {
            return label.equals(ICONDATA_DRAG_AND_DROP_LABEL);
        }
    }

    public final long getItemId() {
        return itemId;
    }

    public boolean hasItemId(long itemId) {
        return getItemId() == itemId;
    }

    final void inflateClipData(ClipData data) {
        // The key goes in the item's text and the value in its html text, which is how
        // IconDataFactory reads them; the clip's first plain-text item carries no key and is
        // skipped on reading.
        data.addItem(new ClipData.Item(ITEM_ID, String.valueOf(itemId)));
        data.addItem(new ClipData.Item(ITEM_TYPE, String.valueOf(getVIEWTYPE())));
    }

    public final boolean isEmptyData() {
        // A fill-layout item is an empty slot; isEmptyViewHolder applies the same rule to the view
        // type.
        return getVIEWTYPE() == R.layout.recyclerview_fill;
    }

    @Override
    public String toString() {
        return "IconData";
    }

    /**
     * Stored info about an item and its place in a container.
     */
    interface StaticData {
        long getItemId();

        long getContainerId();

        int getPosition();
    }

    /**
     * All ViewHolders will extend from this abstract class.
     * Lifecycle: bind -> onBind -..- unbind -> onUnbind
     */
    abstract static class IconViewHolder<ICONDATA extends IconData> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final View background;
        /**
         * Set in bind and nulled in unbind; the click handlers do nothing while it is null.
         */
        private IconAdapterBase currentAdapter;

        IconViewHolder(View itemView) {
            super(itemView);
            // The item layout must contain this background view, because the listeners are
            // attached to it.
            background = itemView.findViewById(R.id.recyclerview_item_background);
            background.setOnClickListener(this);
            background.setOnLongClickListener(this);
        }

        /**
         * Override this if you want any other onClick action besides long click
         *
         * @param view The view on which the click was detected
         * @return the action, or a negative value for the default click
         */
        int getOnClickAction(View view) {
            return -1;
        }

        int getOnLongClickAction(View view) {
            // Long clicks use the click action unless overridden.
            return getOnClickAction(view);
        }

        final void bind(IconAdapterBase adapter, ICONDATA data, int position) {
            currentAdapter = adapter;
            onBind(data, position);
        }

        final void unbind() {
            currentAdapter = null;
            itemView.setBackgroundColor(Color.TRANSPARENT);
            onUnbind();
        }

        abstract void onBind(ICONDATA data, int position);

        void onUnbind() {

        }

        @Override
        public final void onClick(View view) {
            if (currentAdapter != null) {
                int action = getOnClickAction(view);
                // A negative action uses the adapter's default overload.
                if (action < 0) {
                    currentAdapter.onClickViewHolder(this);
                } else {
                    currentAdapter.onClickViewHolder(this, action);
                }
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            if (currentAdapter != null) {
                int action = getOnLongClickAction(view);
                if (action < 0) {
                    currentAdapter.onLongClickViewHolder(this);
                } else {
                    currentAdapter.onLongClickViewHolder(this, action);
                }
                // A bound holder consumes the long click.
                return true;
            }
            return false;
        }

        /**
         * @param payload List of updated data
         * @param data Data to update
         */
        void onUpdateBitmap(IconAdapterBase.UpdatePayload payload, ICONDATA data) {}

        void onEditModeUpdate(EditModeManager payload, ICONDATA data) {}

        /**
         * Returns the clip when the platform started the drag, or null when it refused;
         * onBeingDragged runs before the attempt either way.
         */
        final ClipData startDragAndDrop(IconData data) {
            ClipData clipData = ClipData.newPlainText(ICONDATA_DRAG_AND_DROP_LABEL, String.valueOf(data.itemId));
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(itemView);
            data.inflateClipData(clipData);
            onBeingDragged();
            // API 24 and up uses startDragAndDrop, and older versions use startDrag; the item view
            // is passed as local state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!itemView.startDragAndDrop(clipData, shadowBuilder, itemView, 0)) {
                    return null;
                }
            } else {
                if (!itemView.startDrag(clipData, shadowBuilder, itemView, 0)) {
                    return null;
                }
            }
            return clipData;
        }

        //Override to add side effects
        void onBeingDragged() {

        }

        //Override to add side effects
        void onDraggedOver() {
            itemView.setBackgroundResource(0);
        }

        //Override to add side effects
        void onDraggedOverEnded() {
            //Clears the background drawable
            itemView.setBackgroundResource(0);
        }

        final boolean isEmptyViewHolder() {
            return getItemViewType() == R.layout.recyclerview_fill;
        }

        final IconCacheManager getIconCacheManager() {
            // Null while the holder is unbound.
            return currentAdapter == null ? null : currentAdapter.appManager.getIconCacheManager();
        }

        void onRotated(float newRot) {

        }
    }
}
