/*
 * Drives the widget editor as one flat RecyclerView list. Position 0 is the installed header, then
 * the installed items, then the available header at items.size()+1, then the available widgets.
 * Dragging a row across the second header moves the widget between the two lists. Adding a widget
 * allocates an id, binds it either directly or through the system bind activity, and may run its
 * configure activity. mConfiguredWidgetPosition and mConfiguredWidgetId carry that in-flight add
 * across the activity results, so only one add runs at a time. Partial row updates use the Payload
 * enum.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldano.pagersnappyrecyclerview.R;

import java.util.List;
import java.util.Set;

class WidgetEditorAdapter extends RecyclerView.Adapter<WidgetItemEditable.WidgetEditableViewHolder> {

    private static final String TAG = WidgetEditorAdapter.class.getSimpleName();
    @StringRes
    static final int TEXT_INSTALLED_LABEL = R.string.widgets_installed,
            TEXT_AVAILABLE_LABEL = R.string.widgets_available;
    /**
     * The first two are type codes for changeSeekbarValue, and the last two are the changeType
     * values used by Payload.
     */
    static final int SETTINGS_VALUE_WIDTH = 0,
            SETTINGS_VALUE_HEIGHT = 1,
            PAYLOAD_INSTALL_STATE = 0,
            PAYLOAD_DETAILS_STATE = 1;
    /**
     * Layout ids double as view types, so onCreateViewHolder can inflate the viewType directly.
     */
    private static final int TYPE_REGULAR = R.layout.recycler_widget_item,
            TYPE_SECTION = R.layout.recycler_widget_section;
    /**
     * Packages uninstalled while none of their widgets were listed. addAvailableItem drops later
     * items from these packages.
     */
    private final Set<String> mRemovedPackages;
    private final int maxWidgetColumns;
    private final int maxWidgetRows;
    final List<WidgetItemEditable> items;
    final List<WidgetItemEditable> available_widgets;
    private WidgetEditorFragment hostFragment;
    private WidgetItemEditable sectionInstalled,
            sectionUninstalled;
    /**
     * A value of -1 means no add is in progress, and toggleInstallState refuses to start another
     * while one is.
     */
    private int mConfiguredWidgetPosition = -1,
            mConfiguredWidgetId = -1;

    WidgetEditorAdapter(final WidgetEditorFragment widgetFragment, final List<WidgetItemEditable> itemList, final List<WidgetItemEditable> availableWidgets) {
        this.hostFragment = widgetFragment;
        this.items = itemList;
        this.available_widgets = availableWidgets;
        this.mRemovedPackages = new ArraySet<>();
        this.sectionInstalled = new WidgetItemEditable(widgetFragment.getString(R.string.widgets_installed));
        this.sectionUninstalled = new WidgetItemEditable(widgetFragment.getString(R.string.widgets_available));
        this.maxWidgetColumns = hostFragment.getResources().getInteger(R.integer.widget_cell_columns_count);
        this.maxWidgetRows = this.maxWidgetColumns;
    }

    /**
     * With 3 installed items, adding to the top notifies position 5, just below the available
     * header at 4. Otherwise it notifies the new last row. When the list was empty before, the
     * available header also gets an INSTALLED payload.
     */
    void addAvailableItem(WidgetItemEditable item, boolean addToTop) {
        if (mRemovedPackages.size() > 0 && mRemovedPackages.contains(item.getProviderInfo().provider.getPackageName()))
            return;
        final boolean wasEmpty = available_widgets.size() <= 0;
        if (addToTop) {
            available_widgets.add(0, item);
            notifyItemInserted(items.size() + 2);
        } else {
            available_widgets.add(item);
            notifyItemInserted(getItemCount() - 1);
        }

        if (!wasEmpty) return;
        notifyItemChanged(items.size() + 1, WidgetEditorAdapter.Payload.INSTALLED);
    }

    @Override
    public WidgetItemEditable.WidgetEditableViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        if (viewType == TYPE_REGULAR) {
            return new WidgetItemEditable.WidgetEditableViewHolder(v);
        } else
            return new WidgetItemEditable.WidgetSectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WidgetItemEditable.WidgetEditableViewHolder holder, final int position) {
        holder.bind(this, getItemForPosition(position));
    }

    @Override
    public void onBindViewHolder(final WidgetItemEditable.WidgetEditableViewHolder holder, final int position, final List<Object> payloads) {
        // If several payloads of one kind are queued, the last one wins. For example,
        // [DETAILS_SHOW, DETAILS_HIDE] ends hidden.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else {
            Payload installState = null, detailsState = null;
            for (final Object o : payloads) {
                final Payload payload = (Payload) o;
                if (payload.changeType == PAYLOAD_INSTALL_STATE) {
                    installState = payload;
                }
                if (payload.changeType == PAYLOAD_DETAILS_STATE) {
                    detailsState = payload;
                }
            }
            if (installState != null)
                holder.changeInstalledState(getItemForPosition(position), installState);
            if (detailsState != null)
                holder.changeDetailsDisplayState(hostFragment.getMainActivity(), getItemForPosition(position), detailsState);
        }
    }

    private WidgetItemEditable getItemForPosition(final int position) {
        // With 2 installed and 3 available: 0 is a header, 1-2 are installed, 3 is a header and
        // 4-6 are available. Position 5 maps to available_widgets.get(5 - 2 - 2), which is index
        // 1.
        return position == 0 ? sectionInstalled : position == items.size() + 1 ? sectionUninstalled : position < items.size() + 1 ? items.get(position - 1) : available_widgets.get((position - 2) - items.size());
    }

    @Override
    public int getItemCount() {
        // The extra 2 counts the two section headers, so an empty editor still has 2 rows.
        return items.size() + available_widgets.size() + 2;
    }

    int getMaxWidgetColumns() {
        return maxWidgetColumns;
    }

    int getMaxWidgetRows() {
        return maxWidgetRows;
    }

    @Override
    public int getItemViewType(final int position) {
        return position == 0 || position == items.size() + 1 ? TYPE_SECTION : TYPE_REGULAR;
    }

    @Override
    public void onViewRecycled(final WidgetItemEditable.WidgetEditableViewHolder holder) {
        holder.unbind();
    }

    @Deprecated
    void startDrag(final WidgetItemEditable.WidgetEditableViewHolder holder) {
        hostFragment.getItemTouchHelper().startDrag(holder);
    }

    /**
     * The item is fetched before either list changes. In the cross-section branches the target
     * index is computed after the remove, so items.size() is already the new size.
     */
    void onItemMoved(final int fromPosition, int toPosition) {
        //preventing from ever entering the top section
        if (toPosition == 0) toPosition = 1;
        if (fromPosition == toPosition) return;
        final boolean wasEmpty = items.isEmpty(), wasAvailableEmpty = available_widgets.isEmpty();
        final WidgetItemEditable item = getItemForPosition(fromPosition);
        // Moving installed item 1 to the header slot 3 with 2 installed items removes it and
        // inserts it at (3 - 1) - 2 = 0, the top of the available list.
        if (fromPosition < items.size() + 1) { //swapping within the installed widgets

            if (toPosition < items.size() + 1) { //swapping within the sections is super-easy
                items.remove(item);
                items.add(toPosition - 1, item);
            } else { //remove item from installed widgets and add it to the available widgets
                items.remove(item);
                available_widgets.add(((toPosition - items.size()) - 2), item);
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        if (fromPosition > items.size() + 1) { //swapping within available widgets

            if (toPosition > items.size() + 1) { //swapping within the sections is super-easy
                available_widgets.remove(item);
                available_widgets.add(((toPosition - items.size()) - 2), item);
            } else { //remove item from available widgets and add it to the installed widgets
                available_widgets.remove(item);
                items.add(toPosition - 1, item);
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        // The moved row is collapsed so that its details do not stay open at the new spot.
        hideDetails(toPosition);
        if (wasEmpty && !items.isEmpty())
            notifyItemChanged(0, Payload.INSTALLED);
        if (!wasEmpty && items.isEmpty())
            notifyItemChanged(0, Payload.UNINSTALLED);

        // When the available list is empty, getItemCount() - 1 equals items.size() + 1. With 3
        // installed items, that is 4, the available header itself.
        if (wasAvailableEmpty && !available_widgets.isEmpty())
            notifyItemChanged(items.size() + 1, Payload.INSTALLED);
        else if (available_widgets.isEmpty())
            notifyItemChanged(getItemCount() - 1, Payload.UNINSTALLED);


    }

    /**
     * Callers never pass a header position. Position <= items.size() maps to installed index
     * position - 1, and anything above maps to the available list.
     */
    private void onItemRemoved(int position) {
        if (position <= items.size())
            items.remove(position - 1);
        else
            available_widgets.remove((position - items.size()) - 2);
        notifyItemRemoved(position);

    }

    /**
     * Moving to items.size()+1 sends an installed item to the top of the available list and an
     * available item to the end of the installed list. The install state is then updated at the
     * holder's new adapter position.
     */
    void toggleInstallState(final WidgetItemEditable.WidgetEditableViewHolder item) {
        if (mConfiguredWidgetPosition > -1) //prevent multiple widget add confusion
            return;
        final int pos = item.getAdapterPosition();
        final WidgetItemEditable widget = getItemForPosition(pos);
        if (widget.isAdded())
            onItemMoved(pos, items.size() + 1);
        else
            onItemMoved(pos, items.size() + 1);
        changeInstallStateRequest(item);
    }

    void toggleDetailsShown(final WidgetItemEditable.WidgetEditableViewHolder holder) {
        final int pos = holder.getAdapterPosition();
        final boolean show = getItemForPosition(pos).toggleDetailsShown();
        notifyItemChanged(pos, show
                ? Payload.DETAILS_SHOW
                : Payload.DETAILS_HIDE);
    }

    /**
     * Collapses the row and sends DETAILS_HIDE so the holder updates without a full rebind.
     */
    void hideDetails(final int pos) {
        getItemForPosition(pos).hideDetails();
        notifyItemChanged(pos, Payload.DETAILS_HIDE);
    }

    /**
     * A type other than the two SETTINGS_VALUE codes is ignored.
     */
    void changeSeekbarValue(final WidgetItemEditable.WidgetEditableViewHolder holder, final int type, final int value) {
        final WidgetItemEditable widgetItem = getItemForPosition(holder.getAdapterPosition());
        if (type == SETTINGS_VALUE_HEIGHT)
            widgetItem.setHeight(value);
        else if (type == SETTINGS_VALUE_WIDTH)
            widgetItem.setWidth(value);
    }

    /**
     * An item in the installed section that is not yet added is marked added if it already has a
     * valid id, otherwise a new widget is created. An item in the available section is only marked
     * removed.
     */
    void changeInstallStateRequest(final WidgetItemEditable.WidgetEditableViewHolder holder) {
        final int pos = holder.getAdapterPosition();
        final WidgetItemEditable widget = getItemForPosition(pos);
        if (pos < items.size() + 1) {
            if (!widget.isAdded()) {
                if (widget.hasValidWidgetId()) {
                    widget.onAdded();
                    notifyItemChanged(pos, WidgetEditorAdapter.Payload.INSTALLED);
                } else
                    requestCreateWidget(pos);
            }
        } else {
            if (widget.isAdded()) {
                widget.onRemoved();
                notifyItemChanged(pos, Payload.UNINSTALLED);
            }
        }
    }

    private AppWidgetHost getAppWidgetHost() {
        return hostFragment.getMainActivity().getWidgetManager().getAppWidgetHost();
    }

    /**
     * The position and the new id are stored before binding, because the configure step and the
     * result handlers read them later.
     */
    private void requestCreateWidget(final int widgetPosition) {
        final WidgetItemEditable item = getItemForPosition(widgetPosition);
        mConfiguredWidgetPosition = widgetPosition;
        mConfiguredWidgetId = getAppWidgetHost().allocateAppWidgetId();
        final AppWidgetManager manager = AppWidgetManager.getInstance(hostFragment.getActivity().getApplicationContext());
        if (manager.bindAppWidgetIdIfAllowed(
                mConfiguredWidgetId,
                item.getProviderInfo().provider)) {
            configureWidget();
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mConfiguredWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.getProviderInfo().provider);
            // onWidgetIdBindRequestResult checks a result of this kind against the stored id.
            hostFragment.startActivityForResult(intent, WidgetEditorFragment.REQUEST_BIND_WIDGET);
        }
    }

    //init creating widget
    void onWidgetIdBindRequestResult(final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onWidgetIdBindRequestResult: we didn't get RESULT_OK while binding widget with ID " + mConfiguredWidgetId);
            finishAddingWidget(false);
            return;
        }

        // -2 is the fallback when the extra is missing. The < 0 check rejects it, and the equality
        // check rejects an id from another request. For example, expecting 17 but getting -2
        // fails.
        final int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2);

        //check for ID errors
        if (widgetId != mConfiguredWidgetId || widgetId < 0) {
            Log.e(TAG, "onWidgetIdBindRequestResult: widget bind activity result mismatch, we got " + widgetId + " while expecting " + mConfiguredWidgetId);
            finishAddingWidget(false);
        } else {
            configureWidget();
        }
    }

    /**
     * A provider without a configure activity has its id bound immediately and the add finishes as
     * a success.
     */
    private void configureWidget() {
        final WidgetItemEditable widget = getItemForPosition(mConfiguredWidgetPosition);
        final ComponentName cn = widget.getProviderInfo().configure;
        if (cn != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(cn)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mConfiguredWidgetId);
            hostFragment.startActivityForResult(intent, WidgetEditorFragment.REQUEST_CONFIGURE_WIDGET);
        } else {
            widget.onWidgetIdBound(mConfiguredWidgetId);
            finishAddingWidget(true);
        }
    }

    void onWidgetConfiguredResult(final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onWidgetConfiguredResult: we didn't get RESULT_OK while configuring widget with ID " + mConfiguredWidgetId);
            finishAddingWidget(false);
            return;
        }
        // Applies the same missing-id and mismatch checks as the bind result.
        final int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2);
        if (widgetId != mConfiguredWidgetId || widgetId < 0) {
            Log.e(TAG, "onWidgetConfiguredResult: configured widget id mismatch, we got " + widgetId + " while expecting " + mConfiguredWidgetId);
            finishAddingWidget(false);
        } else {
            getItemForPosition(mConfiguredWidgetPosition).onWidgetIdBound(mConfiguredWidgetId);
            finishAddingWidget(true);
        }
    }

    /**
     * On failure the allocated id is deleted and the row moves back to the top of the available
     * list. Both outcomes reset the in-flight fields to -1, so toggleInstallState accepts the next
     * add.
     */
    private void finishAddingWidget(boolean isSuccess) {
        if (!isSuccess) {
            getAppWidgetHost().deleteAppWidgetId(mConfiguredWidgetId);
            notifyItemChanged(mConfiguredWidgetPosition, Payload.UNINSTALLED);
            onItemMoved(mConfiguredWidgetPosition, items.size() + 1);
        } else
            notifyItemChanged(mConfiguredWidgetPosition, Payload.INSTALLED);
        mConfiguredWidgetId = -1;
        mConfiguredWidgetPosition = -1;
    }

    /**
     * If no listed widget belongs to the package, the name is remembered so that addAvailableItem
     * later skips that package's items.
     */
    void removeWidgetsFromPackage(final String packageName) {
        boolean shouldAddToPurgeList = true;
        //loop backwards, so as to not mess with indices on removal
        for (int i = getItemCount() - 1; i >= 0; i--) {
            // Header rows have no provider info, so they must be skipped.
            if (getItemViewType(i) != TYPE_REGULAR)
                continue;
            final WidgetItemEditable item = getItemForPosition(i);
            if (item.getProviderInfo().provider.getPackageName().equals(packageName)) {
                onItemRemoved(i);
                shouldAddToPurgeList = false;
            }
        }
        if (shouldAddToPurgeList)
            mRemovedPackages.add(packageName);
    }

    /**
     * changeType picks which holder update runs, and value is the new state: installed or not,
     * details shown or hidden.
     */
    enum Payload {
        INSTALLED(PAYLOAD_INSTALL_STATE, true),
        UNINSTALLED(PAYLOAD_INSTALL_STATE, false),
        DETAILS_SHOW(PAYLOAD_DETAILS_STATE, true),
        DETAILS_HIDE(PAYLOAD_DETAILS_STATE, false);

        final int changeType;
        final boolean value;

        Payload(final int type, boolean thisValue) {
            changeType = type;
            value = thisValue;
        }
    }
}
