/*
 * Models one app entry (package name, label, version, activity alias) as an IconData item, and
 * pairs it with the view holder that draws it. AppDataStatic adds a container id and position to
 * the same fields. AppViewHolder loads the icon through the IconCacheManager on bind and swaps in
 * new bitmaps from update payloads. In edit mode it shows the uninstall button and tilts the icon
 * by the shake progress. Leaving edit mode, being dragged or being unbound hides the button and
 * undoes the tilt.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.IconCacheManager;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;

public class AppData extends IconData {

    /**
     * The layout resource id doubles as the adapter view type, so each data class maps straight to
     * its own layout.
     */
    public static final int VIEWTYPE = R.layout.recyclerview_app;

    @Override
    public int getVIEWTYPE() {
        return VIEWTYPE;
    }

    private final String packageName, label, activityAlias;
    private final int version;

    /**
     * Action code that getOnClickAction returns for taps on the uninstall button.
     */
    static final int CLICK_ACTION_UNINSTALL = 0;

    public AppData(long itemId, String packageName, String label, int version, String activityAlias){
        super(itemId);
        this.packageName = packageName;
        this.label = label;
        this.version = version;
        this.activityAlias = activityAlias;
    }

    /**
     * Copies every field from source but gives the copy a new item id, so two entries can describe
     * the same app under different ids.
     */
    public AppData(long newId, AppData source) {
        super(newId);
        this.packageName = source.getPackageName();
        this.label = source.getLabel();
        this.version = source.getVersion();
        this.activityAlias = source.getActivityAlias();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public int getVersion() {
        return version;
    }

    public String getActivityAlias(){
        return activityAlias;
    }


    @Override
    public String toString() {
        return "AppData: [" + label + " v." + version + "]";
    }

    /**
     * An app entry fixed to a container id and a position within it, exposed through StaticData.
     */
    public static class AppDataStatic extends AppData implements StaticData {
        private final long containerId;
        private final int position;

        public AppDataStatic(long itemId, long containerId, int position, String packageName, String label, int version, String activityAlias){
            super(itemId, packageName, label, version, activityAlias);
            this.containerId = containerId;
            this.position = position;
        }

        /**
         * Takes the app fields from srcData and the id and placement from the arguments.
         * FolderDataStatic.getExposedApp relies on this to move an app to the folder's slot.
         */
        public AppDataStatic(long itemId, long containerId, int position, AppData srcData) {
            super(itemId, srcData.getPackageName(), srcData.getLabel(), srcData.getVersion(), srcData.getActivityAlias());
            this.containerId = containerId;
            this.position = position;
        }

        @Override
        public long getContainerId() {
            return containerId;
        }

        @Override
        public int getPosition() {
            return position;
        }
    }

    static class AppViewHolder extends IconViewHolder<AppData> {
        final ImageView appIcon;
        final TextView appLabel;
        final ImageView uninstallButton;

        AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.recyclerview_item_icon);
            appLabel = itemView.findViewById(R.id.recyclerview_item_text);
            uninstallButton = itemView.findViewById(R.id.recyclerview_item_uninstall);
            // The holder itself listens on the uninstall button, so its clicks reach
            // getOnClickAction below.
            uninstallButton.setOnClickListener(this);
            uninstallButton.setOnLongClickListener(this);
        }

        @Override
        int getOnClickAction(View view) {
            // Compares view identity, so only the uninstall button view maps to the uninstall
            // action; any other view falls through to the base mapping.
            if(view == uninstallButton)
                return CLICK_ACTION_UNINSTALL;
            return super.getOnClickAction(view);
        }

        @Override
        int getOnLongClickAction(View view) {
            // Every long press, including one on the uninstall button, yields -1.
            return -1;
        }

        @Override
        void onBind(AppData data, int position){
            IconCacheManager icm = getIconCacheManager();

            // Without a cache manager the icon view keeps whatever bitmap it already had; only the
            // label is set.
            if(icm != null) {
                Bitmap bm = icm.loadIcon(data, position);
                appIcon.setImageBitmap(bm);
            }
            appLabel.setText(data.label);
        }
        @Override
        void onUpdateBitmap(IconAdapterBase.UpdatePayload payload, AppData data){
            // Shows the payload's bitmap as it is, with no isLoaded check, unlike the folder
            // holder.
            appIcon.setImageBitmap(payload.getBitmap());
        }

        @Override
        void onEditModeUpdate(EditModeManager payload, AppData data) {
            if(payload.isInEditMode()){
                uninstallButton.setVisibility(View.VISIBLE);
                // A hardware layer lets the repeated rotation during the shake redraw from a
                // cached texture rather than re-rendering the icon.
                appIcon.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                appIcon.setRotation(payload.getShakeProgress());
            }else{
                uninstallButton.setVisibility(View.GONE);
                appIcon.setLayerType(View.LAYER_TYPE_NONE, null);
                // Eases back to zero with a mild overshoot (tension 0.2) instead of snapping.
                appIcon.animate().rotation(0).setInterpolator(new OvershootInterpolator(0.2f));
            }
        }
        @Override
        void onRotated(float angle){
            appIcon.setRotation(angle);
        }
        @Override
        void onBeingDragged() {
            endRotation();
        }
        @Override
        void onUnbind() {
            endRotation();
        }
        /**
         * Resets at once with no animation, so a dragged or recycled view carries no tilt or
         * uninstall button with it.
         */
        private void endRotation() {
            uninstallButton.setVisibility(View.GONE);
            appIcon.setLayerType(View.LAYER_TYPE_NONE, null);
            appIcon.setRotation(0);
        }
    }

}
