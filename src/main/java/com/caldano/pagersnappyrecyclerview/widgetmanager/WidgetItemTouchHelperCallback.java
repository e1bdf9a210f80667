/*
 * Gives the editor's ItemTouchHelper its drag rules. Section header holders get no movement flags,
 * so a drag never starts on one. Every other row moves only up or down and has no swipe
 * directions. Each step of a drag is passed to the adapter as a pair of positions.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the editor's widgets be dragged up and down with a long press; the section headers stay
 * where they are.
 */
class WidgetItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final WidgetEditorAdapter adapter;

    WidgetItemTouchHelperCallback(WidgetEditorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof WidgetItemEditable.WidgetSectionViewHolder) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Positions are read at the moment of each step. Returning true tells the helper the move
        // took place, so it keeps calling onMove as the row passes further rows.
        adapter.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
