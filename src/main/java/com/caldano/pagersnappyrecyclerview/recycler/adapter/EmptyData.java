/*
 * Placeholder item that fills an empty slot, with its own layout view type and a view holder that
 * binds nothing.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;

public class EmptyData extends IconData {
    public static final int VIEWTYPE = R.layout.recyclerview_fill;

    /**
     * Always false, even for its own id, so id lookups never land on a placeholder.
     */
    @Override
    public boolean hasItemId(long itemId) {
        return false;
    }

    public EmptyData(long itemId){
        super(itemId);
    }

    @Override
    public int getVIEWTYPE() {
        return VIEWTYPE;
    }

    @Override
    public String toString() {
        return "EmptyData";
    }

    static class EmptyViewHolder extends IconViewHolder<EmptyData> {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void onBind(EmptyData data, int position){
        }
    }
}
