/*
 * Drives the sliding control panel of a started home screen. Each test first sets up the system
 * state it needs through Robolectric shadows, then clicks a control or feeds it input. It checks
 * both the service state the control changed and the state or icon the button shows. Broadcasts
 * and posted work only take effect after an idle, while service changes are read right after the
 * click.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity;
import com.caldano.pagersnappyrecyclerview.ui.view.MaterialSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    private Application app;
    private MainActivity activity;
    /**
     * Reassigned to a second home's panel by the Bluetooth-unsupported test, since toggle looks
     * ids up here.
     */
    private SlidingLayout panel;

    @Before
    public void startHomeScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = startHome().get();
        panel = activity.findViewById(R.id.slidingPanel);
    }

    private SlidingToolbarOvalButton toggle(int id) {
        // The generic findViewById casts to the button type, so an id that belongs to another kind
        // of view throws ClassCastException.
        return panel.findViewById(id);
    }

    private Intent tapShortcut(int id) {
        panel.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns from the activity's queue, so each
        // tap is matched with its own intent; it returns null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void draggingTheHandleUpExpandsThePanel() {
        View handle = activity.findViewById(R.id.panelHandle);
        long down = SystemClock.uptimeMillis();
        // x stays at 10 while y goes 460, 200, 20 over 150 ms: a 440-pixel upward drag in the
        // handle's own coordinates.
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 460, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 10, 20, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 10, 20, 0));
        // Two seconds of looper time let any motion started by the release finish before the state
        // is read; collapse below gets one second.
        idleFor(2000);
        assertEquals(SlidingLayout.PanelState.EXPANDED, panel.getPanelState());

        panel.collapse();
        idleFor(1000);
        assertEquals(SlidingLayout.PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void wifiAndBluetoothTogglesSwitchTheRadiosAndFollowTheirBroadcasts() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        toggle(R.id.sliding_l_wifi).performClick();
        assertTrue(wifi.isWifiEnabled());
        // The button's state and icon are checked only after the system broadcast, since they are
        // expected to follow WIFI_STATE_CHANGED.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(ImageButtonState.ENABLED, toggle(R.id.sliding_l_wifi).buttonState);
        assertEquals(R.drawable.toolbar_icon_wifi_on, shadowOf(toggle(R.id.sliding_l_wifi).getDrawable()).getCreatedFromResId());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter's starting state is not set here, so the click is checked as flipping
        // whatever it was.
        boolean wasOn = bluetooth.isEnabled();
        toggle(R.id.sliding_l_bluetooth).performClick();
        assertEquals(!wasOn, bluetooth.isEnabled());
        // STATE_TURNING_OFF is sent whatever the click did, and the button must show DISABLING for
        // it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals(ImageButtonState.DISABLING, toggle(R.id.sliding_l_bluetooth).buttonState);
    }

    @Test
    public void withoutBluetoothItsToggleIsLeftWithoutAction() throws Exception {
        // A new home is started because the one from @Before was built while the adapter existed.
        // The final click must complete without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        panel = startHome().get().findViewById(R.id.slidingPanel);
        assertFalse(toggle(R.id.sliding_l_bluetooth).hasOnClickListeners());
        toggle(R.id.sliding_l_bluetooth).performClick();
    }

    @Test
    public void ringerCyclesNormalSilentVibrate() {
        // Policy access is granted so that entering and leaving silent mode, which touches Do Not
        // Disturb, is permitted.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        SlidingToolbarOvalButton ringer = toggle(R.id.sliding_l_ringer);
        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(R.drawable.toolbar_icon_sound_silent, shadowOf(ringer.getDrawable()).getCreatedFromResId());
        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(R.drawable.toolbar_icon_sound_vibration, shadowOf(ringer.getDrawable()).getCreatedFromResId());
        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(R.drawable.toolbar_icon_sound_on, shadowOf(ringer.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flashlightAsksForTheCameraAndTurnsOnOnceGranted() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Without the CAMERA permission, the first click only requests it and the button stays
        // DISABLED.
        toggle(R.id.sliding_l_flashlight).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ImageButtonState.DISABLED, toggle(R.id.sliding_l_flashlight).buttonState);

        // The grant comes before the result callback, which answers by switching the torch on. The
        // request code is copied from the recorded request so it matches the one the panel asked
        // with.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(ImageButtonState.ENABLED, toggle(R.id.sliding_l_flashlight).buttonState);
    }

    @Test
    public void withoutACameraTheFlashlightStaysOff() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        toggle(R.id.sliding_l_flashlight).performClick();
        assertEquals(ImageButtonState.DISABLED, toggle(R.id.sliding_l_flashlight).buttonState);
    }

    @Test
    public void brightnessSliderWritesTheSettingOnlyWhenAllowed() {
        MaterialSlider slider = panel.findViewById(R.id.sliding_l__brightness_seekBar);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The WRITE_SETTINGS app-op for this uid and package is set to ALLOWED here and ERRORED
        // below, to cover both cases of the slider.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        slider.onProgressChanged(slider, 200, true);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent grant = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // A settings activity answering ACTION_MANAGE_WRITE_SETTINGS is registered so the intent
        // resolves. It carries CATEGORY_DEFAULT because implicit activity resolution only matches
        // filters with that category.
        shadowOf(packageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.WriteSettings"));
        shadowOf(packageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "com.android.settings.WriteSettings"),
                new IntentFilter(Settings.ACTION_MANAGE_WRITE_SETTINGS) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        slider.onProgressChanged(slider, 30, true);
        // When refused, the brightness keeps the earlier 200. The write-settings screen is started
        // from the application context, so it is read from the application's queue.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(grant.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void shortcutsStartTheirApps() {
        assertEquals(AlarmClock.ACTION_SET_ALARM, tapShortcut(R.id.l_sliding_apps_alarm).getAction());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, tapShortcut(R.id.l_sliding_apps_camera).getAction());
        assertTrue(tapShortcut(R.id.l_sliding_apps_calendar).getDataString().startsWith("content://com.android.calendar/time/"));
        assertEquals(new ComponentName(activity, SettingsActivity.class), tapShortcut(R.id.l_sliding_apps_settings).getComponent());

        installApp("com.example.calculator", "Calculator");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.calculator");
        // The resolution of the calculator's MAIN/LAUNCHER intent, found through the filter
        // installApp added, is registered for that exact intent so the shortcut's lookup by
        // package finds it.
        shadowOf(packageManager()).addResolveInfoForIntent(launch, packageManager().resolveActivity(launch, 0));
        assertEquals("com.example.calculator", tapShortcut(R.id.l_sliding_apps_calculator).getComponent().getPackageName());
    }
}
