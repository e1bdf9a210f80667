/*
 * Stand-in for the crash-report service's Fabric entry point: starting it records nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
