package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * Keeps hosted widget views alive across host stop/start; only forceClearViews actually discards
 * them.
 */
public class PersistentAppWidgetHost extends AppWidgetHost {
    public PersistentAppWidgetHost(final Context context, final int hostId) {
        super(context, hostId);
    }

    @Override
    protected void clearViews() {
        // don't really clear views here
    }

    public void forceClearViews() {
        // clear hostViews, calls through to AppWidgetHost.clearViews()
        super.clearViews();
    }
}
