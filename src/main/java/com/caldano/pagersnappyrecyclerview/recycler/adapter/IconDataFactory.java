/*
 * Rebuilds IconData from a clip made by IconData.inflateClipData. It scans every clip item for the
 * id and type keys, reading each key from the text and each value from the html text, then creates
 * an EmptyData or loads app or folder data through IconDataSQL. A missing id or type, or an
 * unknown type, throws IllegalArgumentException.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.content.ClipData;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.IconDataSQL;

/**
 * Restores IconData from drag and drop ClipData.
 */
abstract class IconDataFactory {

    static IconData fromClipData(IconDataSQL sql, ClipData clipData) {
        long itemId = IconData.INVALID_ID;
        int itemType = 0;
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item clipItem = clipData.getItemAt(i);
            if (clipItem.getText().equals(IconData.ITEM_ID)) {
                // A later matching item overrides an earlier one; a non-numeric value throws
                // NumberFormatException.
                itemId = Long.valueOf(clipItem.getHtmlText());
            }
            if (clipItem.getText().equals(IconData.ITEM_TYPE)) {
                itemType = Integer.valueOf(clipItem.getHtmlText());
            }
        }
        // 0 stays the type marker for unset, so a clip without a type key is rejected.
        if (itemId < 0 || itemType == 0) {
            throw new IllegalArgumentException("IconData, clipdata missing info to restore it!");
        } else {
            IconData data;
            switch (itemType) {
                case R.layout.recyclerview_fill:
                    data = new EmptyData(itemId);
                    break;
                case R.layout.recyclerview_app:
                    data = sql.loadAppData(itemId);
                    break;
                case R.layout.recyclerview_folder:
                    data = sql.loadFolderData(itemId).toInstance();
                    break;
                default:
                    throw new IllegalArgumentException("IconData, invalid ViewType!");
            }
            return data;
        }
    }
}
