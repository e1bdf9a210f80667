/*
 * Stand-in for the ad service's AdListener: callbacks with empty defaults.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
