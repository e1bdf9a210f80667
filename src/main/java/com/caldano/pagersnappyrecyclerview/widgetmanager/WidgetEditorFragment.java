/*
 * Shows a full-screen editor for the home widget list. The view starts a background loader that
 * builds a WidgetEditorAdapter from the saved widgets, then streams the installed home-screen
 * providers into it as available entries while a progress bar counts them. The adapter is handed
 * to the RecyclerView on the UI thread before the provider scan ends, so the saved list can appear
 * first. Cancel and Save both pop the back stack and differ only in the cancel flag. finishEditing
 * guards against a second call, and unless cancelled it saves the adapter's items and releases ids
 * bound by entries left in the available list. Bind and configure activity results and package
 * events reach the adapter only once it exists.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.ui.view.RealtimeBlurView;
import com.caldano.pagersnappyrecyclerview.ui.view.TextViewWithFont;

import java.util.ArrayList;
import java.util.List;

public class WidgetEditorFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks <WidgetEditorAdapter>, AppManager.PackageInstallationCallback {

    /**
     * Request codes for the bind and configure activities; onActivityResult matches them to route
     * each result to the matching adapter method.
     */
    static int REQUEST_BIND_WIDGET = 11;
    static int REQUEST_CONFIGURE_WIDGET = 12;
    public static String TAG = "WidgetEditorFragment";
    private TextViewWithFont btnCancel;
    private TextViewWithFont btnSave;
    private RecyclerView recycler;
    private WidgetEditorAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Set by the cancel button or by setEditCancelled; when true, finishEditing returns false
     * without saving or releasing any ids.
     */
    private boolean isCancelled;
    private ProgressBar loadingBar;
    private RealtimeBlurView blurBackground;
    /**
     * Set by the first finishEditing call; after that a second call only logs, and the package
     * install and uninstall callbacks are ignored.
     */
    private boolean mIsFinished;

    static WidgetEditorFragment newInstance(){
        Bundle args = new Bundle();
        WidgetEditorFragment fragment = new WidgetEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_widget_edit_layout, container, false);

        recycler = (RecyclerView)v.findViewById(R.id.widgetEditRecyclerView);
        btnCancel = (TextViewWithFont)v.findViewById(R.id.widgetEditCancel);
        btnSave = (TextViewWithFont)v.findViewById(R.id.widgetEditSave);
        loadingBar = (ProgressBar)v.findViewById(R.id.widgetEditLoading);
        blurBackground = (RealtimeBlurView)v.findViewById(R.id.widgetEditBlurBackground);

        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // restartLoader drops any loader already under this id, so each new view gets a fresh
        // AsyncWidgetAdapterLoader; the adapter is attached through onAdapterReady, not through
        // onLoadFinished.
        getLoaderManager().restartLoader(-99, null, this);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation an = super.onCreateAnimation(transit, enter, nextAnim);
        // When the framework supplies no animation but a resource id was given, the resource is
        // loaded here so that a listener can be attached to it.
        if(an == null && nextAnim != 0) {
            an = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        // On enter, the blur is paused only when the enter animation ends, so it keeps updating
        // while the fragment comes in; with no animation at all it is not paused here. On exit,
        // the blur resumes at once so it renders during the exit.
        if(enter){
            if(an != null){
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blurBackground.setPaused(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
        } else {
            blurBackground.setPaused(false);
        }

        return an;
    }

    @Override
    public void onClick(View view) {
        // Cancel and Save share this handler; only Cancel sets the flag, which later decides
        // whether finishEditing saves anything.
        if(view == btnCancel){
            isCancelled = true;
        }
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void setEditCancelled(){
        isCancelled = true;
    }

    public boolean finishEditing(){
        boolean result = false;

        // A second call logs and returns false, so the list is never saved twice.
        if(mIsFinished){
            Log.e("WidgetEditorFragment", "finishEditing: Illegal state - was already finished");
        } else {
            mIsFinished = true;
            // Skipped when cancelled or when the adapter never arrived; in both cases the result
            // stays false.
            if(!isCancelled && mAdapter != null) {
                getMainActivity().getWidgetManager().saveWidgetItemList(mAdapter.items);
                AppWidgetHost host = getMainActivity().getWidgetManager().getAppWidgetHost();
                // Available entries are created with id -1, so any valid id here was bound later;
                // it is deleted from the host because the entry is not being saved, while
                // installed items keep their ids.
                for (WidgetItemEditable wei : mAdapter.available_widgets) {
                    if(wei.hasValidWidgetId()) {
                        host.deleteAppWidgetId(wei.getWidgetId());
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Null until the runnable posted by onAdapterReady has run.
     */
    ItemTouchHelper getItemTouchHelper() {
        return mItemTouchHelper;
    }

    MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the adapter is not ready, the result is logged and dropped, and the early return also
        // skips super.onActivityResult.
        if(requestCode == REQUEST_BIND_WIDGET){
            if(mAdapter == null){
                Log.e(TAG, "onActivityResult: received Bind activity result but this fragment is not initialized!!");
                return;
            }
            mAdapter.onWidgetIdBindRequestResult(resultCode, data);
        }

        if(requestCode == REQUEST_CONFIGURE_WIDGET){
            if(mAdapter == null){
                Log.e(TAG, "onActivityResult: received Configure activity result but this fragment is not initialized!!");
                return;
            }
            mAdapter.onWidgetConfiguredResult(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<WidgetEditorAdapter> onCreateLoader(int id, Bundle args) {
        return new AsyncWidgetAdapterLoader(this);
    }

    private void onAdapterReady(final WidgetEditorAdapter data){
        // Called from the loader's background thread, so all view work is posted to the
        // RecyclerView's UI thread; mAdapter is assigned only inside that runnable.
        recycler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter = data;
                recycler.setAdapter(mAdapter);
                recycler.setLayoutManager(new LinearLayoutManager(getContext()));
                mItemTouchHelper = new ItemTouchHelper(new WidgetItemTouchHelperCallback(mAdapter));
                mItemTouchHelper.attachToRecyclerView(recycler);

                btnSave.setEnabled(true);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<WidgetEditorAdapter> loader, WidgetEditorAdapter data) {
        // Only hides the progress bar. The data argument is not used, because the adapter was
        // already attached and filled by posted runnables; it is null when the load was reset.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<WidgetEditorAdapter> loader) { }

    @Override
    public void onPackageInstalled(String packageName) {
        // Only home screen providers of the given package that are currently installed are added,
        // each without a bound id (-1), as in the first load.
        if(mIsFinished || mAdapter == null){
            return;
        }

        List<AppWidgetProviderInfo> installedWidgets = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
        for(AppWidgetProviderInfo info : installedWidgets){
            // widgetCategory is a bit mask, so a provider passes whenever the home screen bit is
            // set, whatever other categories it also has. Unlike the initial load,
            // addAvailableItem receives true here.
            if(info.provider.getPackageName().equals(packageName)
                    && (info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN){
                mAdapter.addAvailableItem(new WidgetItemEditable(-1, 0, 0, getContext(), info), true);
            }
        }
    }

    @Override
    public void onPackageUninstalled(String packageName) {
        if(mIsFinished || mAdapter == null){
            return;
        }

        mAdapter.removeWidgetsFromPackage(packageName);
    }

    @Override
    public void onPackageUpdated(String packageName) {
        if(mIsFinished || mAdapter == null){
            return;
        }
    }

    /**
     * Runs the widget scan off the UI thread; it keeps a reference to the fragment and touches the
     * fragment's views only through posted runnables.
     */
    private static class AsyncWidgetAdapterLoader extends AsyncTaskLoader<WidgetEditorAdapter> {

        private final WidgetEditorFragment host;
        /**
         * Count of home-screen providers added so far; it is incremented on the loader thread and
         * read by uiRunnable on the UI thread.
         */
        private int last_progress = 0;
        private UiRunnable uiRunnable;

        public AsyncWidgetAdapterLoader(WidgetEditorFragment host) {
            super(host.getContext());
            this.host = host;
            uiRunnable = new UiRunnable();

            // Marks the content as changed, so the first onStartLoading sees takeContentChanged()
            // return true and calls forceLoad; without this the loader would never load.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if(takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        public WidgetEditorAdapter loadInBackground() {
            return initializeAdapter();
        }

        private WidgetEditorAdapter initializeAdapter(){
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
            List<AppWidgetProviderInfo> installedWidgets = widgetManager.getInstalledProviders();
            List<WidgetItemEditable> availableWidgetsList = new ArrayList<>();
            boolean allowDuplicatedWidgets = false;
            // The saved widgets become the adapter's installed items; the available list starts
            // empty and is filled by the posts below.
            List<WidgetItemEditable> items = host.getMainActivity().getWidgetManager().loadWidgets();
            final WidgetEditorAdapter adapter = new WidgetEditorAdapter(host, items, availableWidgetsList);

            // The adapter reaches the fragment before the provider scan starts, so saved items can
            // show while the available ones are still loading.
            host.onAdapterReady(adapter);

            //remove providers that are already added from the available list
            if(!allowDuplicatedWidgets) {
                for (WidgetItemEditable i : items) {
                    for (int j = 0; j < installedWidgets.size(); j++) {
                        if (installedWidgets.get(j).provider.equals(i.getProviderInfo().provider)) {
                            installedWidgets.remove(j);
                            //ends the inner loop after the first match
                            j = installedWidgets.size() + 1;
                        }
                    }
                }
            }

            // max counts every remaining provider, before the home-screen filter below is applied.
            final int max = installedWidgets.size();
            host.loadingBar.post(new Runnable() {
                @Override
                public void run() {
                    host.loadingBar.setIndeterminate(false);
                    host.loadingBar.setMax(max);
                }
            });

            // Walks the list from its end; the reset check stops the scan and returns null if the
            // loader was reset partway through.
            for (int i = installedWidgets.size() -1; i >= 0; i--) {
                AppWidgetProviderInfo info = installedWidgets.get(i);
                if(isReset()){
                    return null;
                }
                if((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) {
                    // Each passing provider becomes an unbound entry (id -1, size 0 by 0), added
                    // to the adapter on the UI thread in the order it was posted.
                    final WidgetItemEditable availableWidget = new WidgetItemEditable(-1, 0, 0, getContext(), info);
                    host.recycler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addAvailableItem(availableWidget, false);
                        }
                    });

                    last_progress ++;
                    // The single uiRunnable reads last_progress at the moment it runs, so several
                    // increments queued together may show as one jump.
                    host.loadingBar.post(uiRunnable);
                }
            }

            return adapter;
        }

        private class UiRunnable implements Runnable {
            @Override
            public void run() {
                host.loadingBar.setProgress(last_progress);
            }
        }
    }
}
