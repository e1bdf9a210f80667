/*
 * Small replacement for the RMSwitch library (not served by any registry here): a plain switch view
 * with the observer callback that its listeners implement.
 */
package com.rm.rmswitch;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class RMSwitch extends SwitchCompat {

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }
}
