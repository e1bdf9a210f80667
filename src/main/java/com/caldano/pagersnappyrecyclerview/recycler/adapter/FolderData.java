/*
 * Holds a folder's name and up to FOLDER_THUMBNAIL_COUNT apps to show as thumbnails. One
 * constructor filters a sparse array through thumbFolderList, dropping empty entries and excluded
 * ids. The other takes a list directly, and both keep only the first nine via setAppDataList.
 * FolderDataStatic keeps the full list of placed apps and can turn into an adapter-ready
 * FolderData, expose its lone app or drop apps. FolderViewHolder fills nine thumb views, records
 * each slot's item id so bitmap updates find their slot, and tilts the thumb container in edit
 * mode.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.IconCacheManager;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderData extends IconData {

    public static final int VIEWTYPE = R.layout.recyclerview_folder;

    @Override
    public int getVIEWTYPE() {
        return VIEWTYPE;
    }

    /**
     * FolderViewHolder looks up exactly nine thumb views, so this count and that layout must stay
     * in step.
     */
    public static int FOLDER_THUMBNAIL_COUNT = 9;
    private String folderName;
    private ArrayList<AppData> thumbedData = new ArrayList<>(FOLDER_THUMBNAIL_COUNT);

    /**
     * thumbFolderList sorts excludedIds in place, so an array passed in by a caller comes back
     * reordered.
     */
    public FolderData(long itemId, String folderName, SparseArray<IconData> listData, long... excludedIds){
        super(itemId);
        setAppDataList(thumbFolderList(listData, excludedIds));
        this.folderName = folderName;
    }

    /**
     * Every entry must be an AppData, or setAppDataList's cast throws ClassCastException.
     */
    public FolderData(long itemId, String folderName, List<IconData> listData){
        super(itemId);
        setAppDataList(listData);
        this.folderName = folderName;
    }

    /**
     * Matches the folder's own id or any thumbnailed app; apps past the first nine are not
     * searched.
     */
    @Override
    public boolean hasItemId(long itemId) {
        if(super.hasItemId(itemId))
            return true;
        for(AppData app : thumbedData){
            if(app.getItemId() == itemId)
                return true;
        }
        return false;
    }

    /**
     * Replaces the thumbnails with the first nine entries in list order; for example a 12-entry
     * list keeps indexes 0 to 8.
     */
    void setAppDataList(List<IconData> appDataList){
        this.thumbedData.clear();
        if(appDataList.size() >= 1)
            for(int i = 0; i < FOLDER_THUMBNAIL_COUNT && i < appDataList.size(); i++){
                thumbedData.add((AppData) appDataList.get(i));
            }
    }

    void setFolderName(String newName){
        this.folderName = newName;
    }

    /**
     * Swaps in appData for the first thumbnail with the same item id. It returns false when that
     * app is not among the thumbnails, and then nothing changes.
     */
    boolean updateApp(AppData.AppDataStatic appData){
        boolean found = false;
        for(int i = 0; i < thumbedData.size(); i++){
            if(thumbedData.get(i).getItemId() == appData.getItemId()){
                thumbedData.set(i, appData);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Linear search over the thumbnails; returns null when the id is not among them.
     */
    private AppData getAppdata(long appId){
        for(AppData data : thumbedData) {
            if (appId == data.getItemId()) {
                return data;
            }
        }
        return null;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public String toString() {
        return "FolderData: "+ folderName + thumbedData;
    }

    /**
     * A folder fixed to a container and position, holding every app in it rather than only the
     * thumbnails.
     */
    public static class FolderDataStatic extends FolderData implements StaticData {
        private final long containerId;
        private final int position;
        private List<AppData.AppDataStatic> allFolderApps;

        public FolderDataStatic(long itemId, String folderName, List<AppData.AppDataStatic> listData, long containerId, int position){
            // Passing null is harmless because the super constructor's setAppDataList call
            // dispatches to the no-op override below. This leaves the inherited thumbnail list
            // empty.
            super(itemId, folderName, null);
            this.containerId = containerId;
            this.position = position;
            // Keeps the caller's list itself, so removeApp changes that same list.
            this.allFolderApps = listData;
        }

        /**
         * Keeps the inherited thumbnails empty; getIconDataList and toInstance supply them when an
         * adapter form is needed.
         */
        @Override
        void setAppDataList(List<IconData> appDataList) {
            /*no op*/
        }

        @Override
        public int getVIEWTYPE() {
            // Throwing here stops a static folder from being used as an adapter item; toInstance
            // gives the adapter form.
            throw new NullPointerException("Static folder data cannot be put inside of an adapter");
        }

        @Override
        public long getContainerId() {
            return containerId;
        }

        @Override
        public int getPosition() {
            return position;
        }

        public List<AppData.AppDataStatic> getAllFolderApps() {
            return allFolderApps;
        }

        public int size(){
            return allFolderApps.size();
        }

        /**
         * Must only be called when size() == 1.
         * @return the only app in this folder, placed at this folder's container and position
         */
        public AppData.AppDataStatic getExposedApp(){
            if(size() != 1)
                throw new IllegalStateException("This folder must have exactly 1 child before calling this");

            AppData.AppDataStatic app = allFolderApps.get(0);
            // Keeps the app's item id but takes the folder's container and position. An app at
            // position 4 in a folder sitting at position 2 comes out at position 2.
            return new AppData.AppDataStatic(app.getItemId(), containerId, position, app);
        }

        /**
         * First nine apps in list order, not sorted by their positions.
         */
        public List<IconData> getIconDataList(){
            ArrayList<IconData> list = new ArrayList<>();
            for(int i = 0; i < allFolderApps.size() && i < FOLDER_THUMBNAIL_COUNT; i++){
                list.add(allFolderApps.get(i));
            }
            return list;
        }

        /**
         * Keys each app by its own position; if two apps share a position, the later one in the
         * list wins.
         */
        public SparseArray<IconData> getIconDataSparseArray(){
            SparseArray<IconData> array = new SparseArray<>();
            for(int i = 0; i < allFolderApps.size(); i++){
                AppData.AppDataStatic app = allFolderApps.get(i);
                array.put(app.getPosition(), app);
            }
            return array;
        }

        /**
         * Plain FolderData with the same id and name, whose thumbnails are the first nine apps of
         * getIconDataList.
         */
        FolderData toInstance() {
            return new FolderData(getItemId(), getFolderName(), getIconDataList());
        }

        /**
         * Removes only the first app with a matching item id; throws when none matches.
         */
        public void removeApp(AppData.AppDataStatic app){
            for(int i = 0; i < allFolderApps.size(); i++){
                if(allFolderApps.get(i).getItemId() == app.getItemId()){
                    allFolderApps.remove(i);
                    return;
                }
            }
            throw new IllegalArgumentException("Invalid app provided, does not exist in this folder!");
        }
    }

    static class FolderViewHolder extends IconViewHolder<FolderData> {
        final View thumbsContainer;
        final TextView folderLabel;
        ImageView[] thumbs = new ImageView[FOLDER_THUMBNAIL_COUNT];
        /**
         * Item id shown in each thumb slot, INVALID_ID for an empty slot, so bitmap updates can
         * find their slot.
         */
        long[] ids = new long[FOLDER_THUMBNAIL_COUNT];

        FolderViewHolder(View itemView){
            super(itemView);
            thumbs[0] = itemView.findViewById(R.id.recyclerview_folder_thumb_1);
            thumbs[1] = itemView.findViewById(R.id.recyclerview_folder_thumb_2);
            thumbs[2] = itemView.findViewById(R.id.recyclerview_folder_thumb_3);
            thumbs[3] = itemView.findViewById(R.id.recyclerview_folder_thumb_4);
            thumbs[4] = itemView.findViewById(R.id.recyclerview_folder_thumb_5);
            thumbs[5] = itemView.findViewById(R.id.recyclerview_folder_thumb_6);
            thumbs[6] = itemView.findViewById(R.id.recyclerview_folder_thumb_7);
            thumbs[7] = itemView.findViewById(R.id.recyclerview_folder_thumb_8);
            thumbs[8] = itemView.findViewById(R.id.recyclerview_folder_thumb_9);
            folderLabel = itemView.findViewById(R.id.recyclerview_folder_text);
            thumbsContainer = itemView.findViewById(R.id.recyclerview_folder_thumb_container);
            // Marks every slot empty so no update payload matches a slot before the first bind.
            Arrays.fill(ids, INVALID_ID);
        }

        @Override
        void onBind(FolderData data, int position){
            folderLabel.setText(data.getFolderName());

            // Walks all nine slots, not just the folder's apps, so a recycled holder hides and
            // clears slots left over from a fuller folder.
            for(int i = 0; i < FOLDER_THUMBNAIL_COUNT; i++){
                AppData d = null;
                if(i < data.thumbedData.size()){
                    d = data.thumbedData.get(i);
                }
                if(d != null){
                    ids[i] = d.getItemId();
                    thumbs[i].setVisibility(View.VISIBLE);

                    IconCacheManager icm = getIconCacheManager();

                    if(icm != null) {
                        // Each thumbnail is requested with the folder's adapter position.
                        Bitmap bm = icm.loadIcon(d, position);
                        thumbs[i].setImageBitmap(bm);
                    }
                }else{
                    // INVISIBLE rather than GONE keeps the empty slot's space, so the remaining
                    // thumbnails stay in their grid cells.
                    thumbs[i].setVisibility(View.INVISIBLE);
                    ids[i] = INVALID_ID;
                }
            }
        }

        @Override
        void onUpdateBitmap(IconAdapterBase.UpdatePayload payload, FolderData data){
            // Finds the slot showing the payload's item; updates for apps not on screen leave
            // requestedIndex at -1 and are ignored.
            int requestedIndex = -1;
            for(int i = 0; i < FOLDER_THUMBNAIL_COUNT; i++){
                if(ids[i] == payload.getItemId()){
                    requestedIndex = i;
                    break;
                }
            }
            if(requestedIndex > -1){
                if(payload.isLoaded()) {
                    IconCacheManager icm = getIconCacheManager();

                    // A loaded payload with no bitmap triggers a fresh load from the cache for
                    // that app, using position 0.
                    if (payload.getBitmap() == null && icm != null) {
                        AppData updatedApp = data.getAppdata(payload.getItemId());
                        final Bitmap bm = icm.loadIcon(updatedApp, 0);
                        thumbs[requestedIndex].setImageBitmap(bm);
                    }else{
                        thumbs[requestedIndex].setImageBitmap(payload.getBitmap());
                    }
                } else {
                    // A payload that is not loaded clears the thumbnail.
                    thumbs[requestedIndex].setImageBitmap(null);
                }
            }
        }

        @Override
        void onEditModeUpdate(EditModeManager payload, FolderData data) {
            if(payload.isInEditMode()){
                thumbsContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                thumbsContainer.setRotation(payload.getShakeProgress());
            }else{
                thumbsContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                // Uses the default OvershootInterpolator tension, a stronger bounce than the app
                // icon's 0.2.
                thumbsContainer.animate().rotation(0).setInterpolator(new OvershootInterpolator());
            }
        }
        @Override
        void onRotated(float angle){
            thumbsContainer.setRotation(angle);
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
         * Resets the container at once; the thumbnails inside are never rotated individually.
         */
        private void endRotation() {
            thumbsContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            thumbsContainer.setRotation(0);
        }
    }

    /**
     * Walks the sparse array in ascending key order and keeps items that are neither empty nor
     * excluded; sorting excludedIds first is what binarySearch needs. For keys 0, 1, 2 holding ids
     * 10, an empty item and 12, with 12 excluded, it returns only id 10. The result is not capped
     * at nine.
     */
    public static List<IconData> thumbFolderList(SparseArray<IconData> listIn, long... excludedIds){
        ArrayList<IconData> out = new ArrayList<>();
        Arrays.sort(excludedIds);
        for(int i = 0; i < listIn.size(); i++){
            IconData item = listIn.valueAt(i);
            if(!item.isEmptyData() && Arrays.binarySearch(excludedIds, item.getItemId()) < 0)
                out.add(listIn.valueAt(i));
        }
        return out;
    }

}
