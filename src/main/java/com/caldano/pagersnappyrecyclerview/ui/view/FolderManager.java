package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.util.ArraySet;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.IconDataSQL;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.SQLConstants;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.FolderData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterBase;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterDraggable;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconData;
import com.caldano.pagersnappyrecyclerview.touch.TimedDirectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the UI related to the Folder open inside the main activity.
 *
 * <b>Components that are allowed to trigger the opening of a folder should not talk with the folder
 * view directly, but should refer to an instance of {@link FolderManager} and register a
 * {@link com.caldano.pagersnappyrecyclerview.ui.view.FolderManager.FolderStateListener}.</b>
 *
 * Listeners should then properly call {@link FolderManager#showFolder(FolderData, PointF)}
 * when they want to show folders and setup the given listener to listen for events here.
 */
public class FolderManager implements View.OnDragListener, TimedDirectionHandler.TimedDirectionCallback, AppManager.AppInstallationCallback {

    private static final String TAG = FolderManager.class.getSimpleName();
    private static final long ANIMATION_DUR_MS = 250;

    /**
     * Delay between entering the state of possibility for leaving the folder and the actual leaving.
     */
    private static final int LEAVE_FOLDER_DELAY_MS = 800;

    /**
     * Tracks whether a drag has entered the internal recyclerview and forwards
     * the drag events to it.
     */
    private EnteredCheckDragListener mRecyclerOnDragListener = new EnteredCheckDragListener();

    /**
     * Listeners that are added to this component and will react to opening and closing
     * of a folder and to the {@link FolderStateListener#onFolderClosingStarted(long)} event.
     */
    private ArraySet<FolderStateListener> listeners = new ArraySet<>();

    /**
     * Listener that provided the clip data for the currently open folder.
     */
    private FolderStateListener mClipSourceListener;

    /**
     * Id of the last opened folder.
     */
    private long mLastFolderId = SQLConstants.CONTAINER_NONE;

    //region User Interface

    private View container;

    private RealtimeBlurView backgroundFolder;

    private View folder;

    private EditText textView;

    private PagingRecyclerView recyclerView;

    private RecyclerGridParams gridParams;

    private IconAdapterDraggable iconAdapter;

    private IconDataSQL sql;

    private boolean isAnimatingIn = false;
    private boolean isAnimatingOut = false;
    private float mLastFolderX;
    private float mLastFolderY;

    /**
     * Whether the callback should be withheld from the listeners when closing the folder.
     */
    private boolean isCallbackHalted = false;

    /**
     * Handler that closes the folder once a drag has been held over the
     * background for the given delay.
     */
    private TimedDirectionHandler leaveFolderHandler = new TimedDirectionHandler(this,
            LEAVE_FOLDER_DELAY_MS, false, false);

    //endregion

    public FolderManager(View root) {
        container = root.findViewById(R.id.layFolderContainer);
        backgroundFolder = (RealtimeBlurView) root.findViewById(R.id.folderBackgroundDim);
        folder = root.findViewById(R.id.folderFloat);
        textView = (EditText) root.findViewById(R.id.folderTitle);
        recyclerView = (PagingRecyclerView) root.findViewById(R.id.folderRecyclerView);

        gridParams = RecyclerGridParams.fromResource(root.getContext(), R.array.app_folder_params);
        recyclerView.setupGridLite(gridParams);

        backgroundFolder.setOnDragListener(this);

        backgroundFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAnimatingOut && !isAnimatingIn) {
                    hideFolder();
                }
            }
        });

        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "onEditorAction: done");
                    textView.clearFocus();

                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    return true;
                }

                return false;
            }
        });

        container.setEnabled(false);

        iconAdapter = new IconAdapterDraggable(container.getContext(), gridParams, IconAdapterBase.EXTRA_PAGE_OVERFILL_ONLY);
        iconAdapter.setViewHoldersPrefix("F");
        recyclerView.setAdapter(iconAdapter);
        recyclerView.setOnDragListener(mRecyclerOnDragListener);
    }

    public void setupRootWidthAndOffset(int width) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = width;
    }

    public void changeRecyclerSize(int columnWidth, int rowHeight) {
        Log.e(TAG, "changeRecyclerSize: "+gridParams.getRows());
        recyclerView.getLayoutParams().width = gridParams.getColumns() * columnWidth;
        recyclerView.getLayoutParams().height = gridParams.getRows() * rowHeight;
    }

    public void setupRecyclerView(RecyclerView.RecycledViewPool recycledViewPool, AppManager appManager, EditModeManager editModeManager) {
        recyclerView.setRecycledViewPool(recycledViewPool);
        iconAdapter.setup(appManager, editModeManager, null);

        sql = appManager.getSqlInstance();
    }

    public void addListener(FolderStateListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Shows a folder that is bound to the specified {@link AppData}. If a folder is not bound to the
     * given app it will be created.
     */
    public void showFolder(AppData appData, PointF source) {
        if (isAnimatingIn || isAnimatingOut) {
            return;
        }

        // A result of CONTAINER_NONE or lower means the container could not be created, and no
        // folder is opened.
        long newFolderId = sql.createContainer(appData.getItemId());
        if (newFolderId <= SQLConstants.CONTAINER_NONE) {
            Log.e(TAG, "showFolder: FAILED TO CREATE FOLDER FOR " + appData.getItemId());
            return;
        }

        showFolder(newFolderId, source.x, source.y);
    }

    public void showFolder(FolderData folderData, PointF source) {
        showFolder(folderData.getItemId(), source.x, source.y);
    }

    /**
     * Shows a folder for the corresponding folder id.
     *
     * @param folderId id of a folder inside the database
     * @param sourceX  the starting X position to draw the folder opening animation
     * @param sourceY  the starting Y position to draw the folder opening animation
     */
    private void showFolder(long folderId, final float sourceX, final float sourceY) {
        if (isAnimatingIn || isAnimatingOut) {
            return;
        }

        // The items, the id and the title are all bound before the listeners are told, so
        // listeners see the loaded folder.
        FolderData.FolderDataStatic folderData = sql.loadFolderData(folderId);

        iconAdapter.setItems(folderData.getIconDataSparseArray(), folderId);
        textView.setText(folderData.getFolderName());

        mLastFolderId = folderId;

        container.setVisibility(View.VISIBLE);
        container.setEnabled(true);
        container.setTranslationY(0f);

        backgroundFolder.setAlpha(0f);
        // The blur is paused while the folder opens.
        backgroundFolder.setPaused(true);
        backgroundFolder.animate().setDuration(ANIMATION_DUR_MS).alpha(1f);
        textView.setAlpha(0f);
        textView.animate().setDuration(ANIMATION_DUR_MS).alpha(1f);

        List<IconData> thumbs = folderData.getIconDataList();

        // If several listeners return clip data, the last one wins and becomes the clip source
        // that gets the clip back on close.
        for (FolderStateListener l : listeners) {
            ClipData cd = l.onFolderOpened(folderId, folderData.getFolderName(), thumbs);
            if (cd != null) {
                mClipSourceListener = l;
                iconAdapter.setClipData(cd);
            }
        }

        // A zero width means the folder has not been laid out yet. It stays invisible until the
        // next frame so the centre offset below uses real sizes.
        if (folder.getWidth() == 0) {
            folder.setVisibility(View.INVISIBLE);
            folder.post(new Runnable() {
                @Override
                public void run() {
                    folder.setVisibility(View.VISIBLE);
                    doAnimateInFolder(sourceX, sourceY);
                }
            });
        } else {
            doAnimateInFolder(sourceX, sourceY);
        }
    }

    private void doAnimateInFolder(float fromX, float fromY) {
        // The folder is centred on the source point. For example, a 400 px wide folder opened from
        // x = 600 starts at x = 400.
        mLastFolderX = fromX - (folder.getWidth() / 2);
        mLastFolderY = fromY - (folder.getHeight() / 2);

        folder.setScaleX(0f);
        folder.setScaleY(0f);
        folder.setAlpha(1f);

        folder.setX(mLastFolderX);
        folder.setY(mLastFolderY);

        folder.animate()
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isAnimatingIn = false;
                        backgroundFolder.setPaused(false);
                    }
                })
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(ANIMATION_DUR_MS)
                .translationX(0f)
                .translationY(0f)
                .setInterpolator(new OvershootInterpolator());

        // Set after animate() is queued. The end action runs later on the UI thread, so it still
        // clears this flag.
        isAnimatingIn = true;
    }

    public void hideFolder() {
        internalHideFolder(false);
    }

    /**
     * preventCallback skips the save and hands only the clip data back to its source, for folders
     * that have stopped existing.
     */
    private void internalHideFolder(boolean preventCallback) {
        if (isAnimatingOut) {
            return;
        }

        PointF newCoords = null;
        for (FolderStateListener l : listeners) {
            PointF listenerResult = l.onFolderClosingStarted(mLastFolderId);
            // Only the first listener's point is used, but every listener is still told that
            // closing has started.
            if (newCoords == null) {
                newCoords = listenerResult;
            }
        }

        if (newCoords == null) {
            Log.w(TAG, "hideFolder: no listener returned a valid point while closing the folder");
            // With no target point, the folder shrinks toward the centre of the container.
            newCoords = new PointF(container.getWidth() / 2, container.getHeight() / 2);
        }

        mLastFolderX = newCoords.x - (folder.getWidth() / 2);
        mLastFolderY = newCoords.y - (folder.getHeight() / 2);

        folder.animate()
                .scaleX(0.15f)
                .scaleY(0.15f)
                .alpha(0f)
                .x(mLastFolderX)
                .y(mLastFolderY)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setDuration(ANIMATION_DUR_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        doHideFolder();
                    }
                });

        backgroundFolder.animate().setDuration(ANIMATION_DUR_MS).alpha(0f);
        textView.animate().setDuration(ANIMATION_DUR_MS).alpha(0f);

        // These flags are read in doHideFolder when the animation ends, so they must be set here,
        // before that end.
        isAnimatingOut = true;
        isCallbackHalted = preventCallback;
    }

    private void doHideFolder() {
        if (isCallbackHalted) {
            if (mClipSourceListener != null) {
                // The invalid id and the null list tell the clip source that there is no folder
                // content to apply.
                mClipSourceListener.onFolderClosed(IconData.INVALID_ID, "", null, iconAdapter.getAndClearClipData());
            }
        } else {
            saveFolderAndNotifyListener(iconAdapter.getAllItems());
        }

        isCallbackHalted = false;
        isAnimatingOut = false;
        container.setVisibility(View.GONE);
        container.setEnabled(false);

        // Pushed down by its own height so it starts off screen at the next showFolder, which
        // resets it to 0.
        container.setTranslationY(container.getHeight());

        iconAdapter.clearDraggedOverView();
        iconAdapter.setItems(null, SQLConstants.CONTAINER_NONE);
        recyclerView.scrollToZero();
        mClipSourceListener = null;

        textView.setText("");
        mLastFolderId = SQLConstants.CONTAINER_NONE;
    }

    private void saveFolderAndNotifyListener(List<IconData> appsList) {
        ArrayList<IconData> out = new ArrayList<>();
        for (int i = 0; i < appsList.size(); i++) {
            if (!appsList.get(i).isEmptyData()) {
                out.add(appsList.get(i));
            }
        }

        // A folder with fewer than two real apps is deleted instead of saved. Listeners are still
        // told, with the filtered list.
        if (out.size() < 2) {
            if (!sql.destroyContainer(mLastFolderId)) {
                Log.e(TAG, "saveFolderAndNotifyListener: Failed to destroy container " + mLastFolderId);
            } else {
                Log.d(TAG, "saveFolderAndNotifyListener: destroyed container " + mLastFolderId);
            }
        } else if (mLastFolderId > SQLConstants.CONTAINER_NONE) {
            String folderName = textView.getText().toString();
            sql.saveContainersContent(mLastFolderId, appsList, folderName);
        }

        for (FolderStateListener l : listeners) {
            l.onFolderClosed(mLastFolderId,
                    textView.getText().toString(),
                    out, l.equals(mClipSourceListener) ? iconAdapter.getAndClearClipData() : null);
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        // Returning true on DRAG_STARTED is what makes the background receive the later ENTERED
        // and EXITED events.
        boolean result = false;
        /*
         * When a drag is started, we need to check if the clip is allowed
         * inside this recyclerview
         */
        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            if (IconData.validateDragEvent(dragEvent))
                result = true;
        }

        /*
         * When a drag that went through the folder's recycler view enters
         * the background, start the timer that closes the folder.
         */
        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            // The close timer starts only when the drag has come out of the folder's grid, not
            // when it starts on the background.
            if (mRecyclerOnDragListener.entered) {
                // Set the detector to start ticking
                leaveFolderHandler.setDirection(TimedDirectionHandler.SIDE_CENTER);
            }
        }

        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            // Stop the detector for the gesture
            leaveFolderHandler.stopHandler();
        }

        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            // Only a drag that was not accepted anywhere can leave the folder invalid.
            if (!dragEvent.getResult()) {
                dragEnded();
            }
        }

        if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
        }

        return result;
    }

    private void dragEnded() {
        leaveFolderHandler.stopHandler();

        // We check if the user removed the last item from the folder and
        // if he wasn't able to drop it somewhere else. If so, the folder is
        // invalidated and should be closed.
        if (!iconAdapter.forceRestoreClipData() && isItemSolo()) {
            internalHideFolder(true);
        }
    }

    /**
     * @return true if in this folder there's only one app
     */
    private boolean isItemSolo() {
        List<IconData> list = iconAdapter.getAllItems();
        // The second slot being empty means at most one app. Lists shorter than two count as not
        // solo.
        return list != null && list.size() >= 2 ? iconAdapter.getAllItems().get(1).isEmptyData() : false;
    }

    public boolean isOpen() {
        // Ids of -1 and below mean no folder is open. A folder that is closing already counts as
        // closed.
        return mLastFolderId > -1L && !isAnimatingOut;
    }

    @Override
    public void onDelayedDirectionHold(int direction) {
        // The drag was held over the background for LEAVE_FOLDER_DELAY_MS, so the folder closes.
        hideFolder();
    }

    @Override
    public void onAppInstalled(List<AppData.AppDataStatic> appDatas) {
        Log.e(TAG, "onAppInstalled: user cannot install apps directly into a folder, this should not ever be called");
    }

    @Override
    public void onAppUninstalled(AppManager.UninstallPayload uninstallPayload) {
        for (FolderData.FolderDataStatic f: uninstallPayload.getDestroyedContainers()) {
            // The open folder was removed by the uninstall, so it closes without saving stale
            // content.
            if (f.getItemId() == mLastFolderId) {
                internalHideFolder(true);
                return;
            }
        }

        for (FolderData.FolderDataStatic f: uninstallPayload.getUpdatedContainers()) {
            if (f.getItemId() == mLastFolderId) {
                iconAdapter.onAppUninstalled(uninstallPayload);
            }
        }
    }

    @Override
    public void onAppUpdated(List<AppData.AppDataStatic> appDatas) {
        iconAdapter.onAppUpdated(appDatas);
    }

    /**
     * Tracks entry into the grid so the background can tell a drag that left the folder. The flag
     * resets only on DRAG_ENDED.
     */
    private class EnteredCheckDragListener implements View.OnDragListener {

        boolean entered = false;

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                entered = true;
            }

            if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                entered = false;
            }

            return recyclerView.delegateDragEvent(view, dragEvent);
        }
    }

    /**
     * Base class for listeners that only care that a folder closed; the other events return null.
     */
    public static abstract class FolderClosedListenerAdapter implements FolderStateListener {

        @Override
        public ClipData onFolderOpened(long folderId, String title, List<IconData> thumbnails) {
            return null;
        }

        @Override
        public PointF onFolderClosingStarted(long lastFolderId) {
            return null;
        }

        @Override
        public void onFolderClosed(long folderId, String title, List<IconData> apps, ClipData removedClip) {
            onFolderClosed();
        }

        public abstract void onFolderClosed();
    }

    public interface FolderStateListener {

        /**
         * Called when a folder is open.
         *
         * @param folderId   id of the folder
         * @param title      title of the folder
         * @param thumbnails thumbnail associated with this folder
         * @return the implementing listener can return a ClipData that will be applied to the contained recycler
         *         so that the user can drag to items from it.
         */
        ClipData onFolderOpened(long folderId, String title, List<IconData> thumbnails);

        /**
         * Called when the listeners should update their UI based on the
         * target coordinates of where the folder will close.
         */
        PointF onFolderClosingStarted(long folderId);

        /**
         * Called when a folder is closed.
         *
         * @param folderId id of the folder that was closed
         * @param name     name of the folder that was closed
         */
        void onFolderClosed(long folderId, String name, List<IconData> apps, ClipData removedClip);
    }
}
