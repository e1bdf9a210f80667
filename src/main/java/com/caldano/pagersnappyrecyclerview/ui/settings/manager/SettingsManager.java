/*
 * Singleton wrapper over SharedPrefsManager for the 24-hour time format setting. init must run
 * before get, which throws otherwise; calling init again replaces the instance.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.manager;

import android.content.Context;

import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

public class SettingsManager {
    private static  SettingsManager instance;
    private final   Context         context;

    public static void init(Context context) {
        instance = new SettingsManager(context);
    }

    public static SettingsManager get() {
        if (instance == null) {
            throw new IllegalArgumentException("SettingsManager called without initialization!");
        }
        return instance;
    }

    private SettingsManager(Context context) {
        this.context = context;
    }

    public void setTimeFormat(boolean is24Format) {
        // Writes through the application context, while getTimeFormat reads with the stored
        // context itself.
        SharedPrefsManager.set24hFormat(context.getApplicationContext(), is24Format);
    }

    public boolean getTimeFormat() {
        return SharedPrefsManager.is24hFormat(context);
    }

}
