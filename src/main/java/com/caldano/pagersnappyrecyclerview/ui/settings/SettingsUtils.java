/*
 * Shows a single-choice dialog for the clock format and writes the choice straight to
 * SettingsManager, which must already be initialised.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.manager.SettingsManager;

public class SettingsUtils {

    public static void showTimeFormatDialog(Context context, boolean is24hFormat) {
        final int selectedMode;

        // List index 0 is the 24-hour entry and index 1 the 12-hour one, so true preselects 0;
        // R.array.time_format_array must keep that order.
        if (is24hFormat) {
            selectedMode = 0;
        } else {
            selectedMode = 1;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.time_format)
                .autoDismiss(true)
                .items(R.array.time_format_array)
                .itemsCallbackSingleChoice(selectedMode,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Any index other than 0 stores the 12-hour format; returning true
                                // accepts the selection and autoDismiss closes the dialog.
                                if (which == 0) {
                                    SettingsManager.get().setTimeFormat(true);
                                } else {
                                    SettingsManager.get().setTimeFormat(false);
                                }
                                return true;
                            }
                        })
                .show();
    }
}
