/*
 * Stand-in for the analytics SDK's AppEventsLogger: activating it logs nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
