package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Second home activity, disabled in the manifest. SettingsActivity enables it for a moment so the
 * system has no single default home and shows the launcher chooser; started, it only finishes.
 */
public class FakeLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
