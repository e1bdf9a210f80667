/*
 * Stand-in for the ad service's MobileAds entry point (not served by any registry here): initialising
 * does nothing, since no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
