/*
 * Runs the settings screen, where each settings row is a click target that onClick routes to the
 * launcher chooser, the rate screen, the wallpaper flow or the time-format dialog. The gallery
 * wallpaper path is a chain of results: a storage permission check, a choice dialog, the image
 * picker (Constants.RESULT_GALLERY), a UCrop step (U_CROP_GALLERY_RESULT), and finally
 * handleCropResult, which stores and applies the cropped file. Permission answers come back
 * through onRequestPermissionsResult into PermissionsManager, which calls onPermissionGranted to
 * resume the flow. onCreate must initialise SettingsManager before any dialog reads it. It also
 * starts crash reporting, analytics and an interstitial ad that shows itself once loaded. Leaving
 * with Back sends users who have not rated the app to RateActivity first.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.manager.SettingsManager;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.PreloadedWallpapersActivity;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperUtils;
import com.caldano.pagersnappyrecyclerview.ui.view.TextViewWithFont;
import com.caldano.pagersnappyrecyclerview.util.BitmapHelper;
import com.caldano.pagersnappyrecyclerview.util.DeviceSystem;
import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsManager;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsMethod;
import com.rm.rmswitch.RMSwitch;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
                                                                    PermissionsManager.PermissionsManagerListener, RMSwitch.RMSwitchObserver {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private static final double ALERT_WINDOW_SIZE_FACTOR = 0.9;

    /**
     * Request code for the UCrop step, kept apart from the 111–114 codes in Constants so
     * onActivityResult can tell the two results apart.
     */
    private static final int U_CROP_GALLERY_RESULT = 1919;

    private static final String ACCESSIBILITY_SETTINGS_INTENT_ACTION =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * Subfolder of the external storage root that holds the cropped wallpaper file.
     */
    private static final String FOLDER_NAME = "ioslock";
    private static final int PLUS_ONE_REQUEST_CODE = 0;

    private LinearLayout launcherButton;
    private LinearLayout rateButton;
    private LinearLayout musicButton;
    private LinearLayout otherLockAdButton;
    private LinearLayout timeFormatButton;
    private LinearLayout wallpaperButton;
    private TextViewWithFont musicStatusIndicator;
    private static Handler handler = new Handler();
    private PermissionsManager permissionsManager;

    /**
     * Latest dialog built by rateDialog; its button listeners read this field when clicked so they
     * can dismiss it.
     */
    private AlertDialog alert;

    /**
     * Set by showAdmobInterstitial and read by its listener, which shows the ad once loading
     * finishes.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Must run before anything calls SettingsManager.get(), such as the time-format dialog
        // opened from a row click.
        SettingsManager.init(getApplicationContext());
        setContentView(R.layout.activity_main_settings);
        // The permission manager exists before any click listener is attached, because a wallpaper
        // row click calls it.
        initPermissionManager();
        initViewControls();

        printHashKey(this);

        // Starts the ad SDK before showAdmobInterstitial requests an ad below.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Debug logging of app events is switched on for every run of this screen.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        showAdmobInterstitial();
    }

    private void showAdmobInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // Loading is asynchronous: the listener shows the ad as soon as it arrives, so it appears
        // over this screen without any user action, and a failure only logs the error code.
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(TAG, "onAdFailedToLoad: " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
            }
        });
    }

    /**
     * Computes a SHA digest of each signing certificate of the named package, Base64-encodes it
     * and logs it, one log line per signature; if the package is not installed or the algorithm is
     * unavailable, the exception is caught and nothing is logged.
     */
    public void printHashKey(Context pContext) {
        try {
            // GET_SIGNATURES is the flag that fills info.signatures, which the loop below reads.
            PackageInfo info = getPackageManager().getPackageInfo("com.launcher.ios11", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", hashKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void initPermissionManager() {
        // Registers this activity as the listener, so granted and denied results arrive in
        // onPermissionGranted and onPermissionDenied.
        permissionsManager = new PermissionsManager.PermissionsManagerBuilder(this)
                .permissionListener(this)
                .build();
    }

    private void initViewControls() {
        launcherButton = (LinearLayout) findViewById(R.id.settings_set_launcher_layout);
        rateButton = (LinearLayout) findViewById(R.id.settings_rate_app_layout);
        musicButton = (LinearLayout) findViewById(R.id.settings_music_layout);
        otherLockAdButton = (LinearLayout) findViewById(R.id.settings_lockscreen_other_lockers_layout);
        wallpaperButton = (LinearLayout) findViewById(R.id.settings_change_wallpaper_layout);
        timeFormatButton = (LinearLayout) findViewById(R.id.settings_time_format_layout);
        musicStatusIndicator = (TextViewWithFont) findViewById(R.id.settings_music_indicator);

        rateButton.setOnClickListener(this);
        otherLockAdButton.setOnClickListener(this);
        wallpaperButton.setOnClickListener(this);
        launcherButton.setOnClickListener(this);
        timeFormatButton.setOnClickListener(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed: users who have not rated the app see RateActivity before this screen
        // finishes, and the rest just finish; returning true stops the default back handling. Any
        // other key returns false without calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!SharedPrefsManager.isAppRated(getApplicationContext())) {
                    Intent intent = new Intent(this, RateActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }

                return true;
        }

        return false;
    }

    /**
     * Lets the user pick an image; the chosen Uri returns to onActivityResult under RESULT_GALLERY
     * and goes on to cropping.
     */
    public void openGalleryPicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, Constants.RESULT_GALLERY);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.settings_set_launcher_layout:
                // When this app already holds the home preference, a chooser would change nothing,
                // so the user is told to press Home instead.
                if (isMyAppLauncherDefault()) {
                    Toast.makeText(this, "IOS Launcher is default. Use home button.", Toast.LENGTH_LONG).show();

                } else {
                    resetPreferredLauncherAndOpenChooser(this);
                }
                break;
            case R.id.settings_rate_app_layout:
                Intent i = new Intent(SettingsActivity.this, RateActivity.class);
                startActivity(i);
                break;
            case R.id.settings_change_wallpaper_layout:
                // checkPermission returns true when read access is already there, and the dialog
                // opens at once; otherwise the path to the dialog is onPermissionGranted with
                // PermissionsMethod.WALLPAPER.
                if (permissionsManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionsMethod.WALLPAPER)) {
                    openGalleryDialog();
                }

                break;
            case R.id.settings_time_format_layout:
                showTimeFormatDialog();
                break;
        }
    }

    // Briefly enables a fake home activity so the system shows the launcher chooser
    private void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();

        ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
        // DONT_KILL_APP keeps this process alive while the component state changes, so the
        // activity survives starting the chooser.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);

        selector.addCategory(Intent.CATEGORY_HOME);
        // Starting an activity from a Context that is not an activity requires NEW_TASK, so this
        // works for whatever Context is passed in.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        // Right after the chooser starts, the component returns to its manifest-declared state
        // instead of staying enabled.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    private boolean isMyAppLauncherDefault() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        final PackageManager packageManager = getPackageManager();

        // A null package name collects preferred activities of every package for the HOME filter;
        // the list is empty when no default home is set, which yields false.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void openEnablingActivity() {
        // When DeviceSystem.isJellyBeanMR2() is true, the screen named by
        // ACCESSIBILITY_SETTINGS_INTENT_ACTION opens; otherwise it opens the system accessibility
        // settings.
        if (DeviceSystem.isJellyBeanMR2()) {
            Intent notificationListenerSettingsIntent = new Intent(ACCESSIBILITY_SETTINGS_INTENT_ACTION);
            startActivity(notificationListenerSettingsIntent);
        } else {
            Intent accessibilityServiceSettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(accessibilityServiceSettingsIntent);
        }
    }

    private void showTimeFormatDialog() {
        // The saved format decides which entry the dialog preselects.
        SettingsUtils.showTimeFormatDialog(this, SettingsManager.get().getTimeFormat());
    }

    private void openGalleryDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.change_wallpaper)
                .autoDismiss(true)
                .items(R.array.change_wallpaper_array)
                .itemsCallbackSingleChoice(-1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        startPremiumWallpapersActivity();
                                        break;
                                    case 1:
                                        startPreLoadedWallpapersActivity();
                                        break;
                                    case 2:
                                        openGalleryPicker();
                                        break;
                                }
                                return true;
                            }
                        })
                .show();
    }

    /**
     * The standard and premium launches share one activity class and one request code, and only
     * the WallpaperResource extra differs; onActivityResult has no case for RESULT_PRELOADED, so
     * their results are not acted on here.
     */
    private void startPreLoadedWallpapersActivity() {
        Intent preLoadedIntent = new Intent(this, PreloadedWallpapersActivity.class);
        preLoadedIntent.putExtra(Constants.WALLPAPER_RESOURCE_KEYCODE, WallpaperResource.STANDARD);
        startActivityForResult(preLoadedIntent, Constants.RESULT_PRELOADED);
    }

    private void startPremiumWallpapersActivity() {
        Intent preLoadedIntent = new Intent(this, PreloadedWallpapersActivity.class);
        preLoadedIntent.putExtra(Constants.WALLPAPER_RESOURCE_KEYCODE, WallpaperResource.PREMIUM);
        startActivityForResult(preLoadedIntent, Constants.RESULT_PRELOADED);
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; both cases below read data directly, expecting it to be
        // set whenever the result is OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.RESULT_GALLERY:
                    final Uri uri = data.getData();
                    requestWallpaperFromGallery(uri);
                    break;
                case U_CROP_GALLERY_RESULT:
                    // After a crop finishes, the rate prompt opens first, and the cropped file is
                    // then saved and applied while the prompt is showing.
                    rateDialog();
                    handleCropResult(data);
                    break;
            }
        }
    }

    public void rateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.new_rate_dialog, null);
        TextViewWithFont rateButton = (TextViewWithFont) dialogLayout.findViewById(R.id.rate_dialog_button_rate);
        TextViewWithFont laterButton = (TextViewWithFont) dialogLayout.findViewById(R.id.rate_dialog_button_later);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                String appPackageName = getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName)));
                // Only the Rate button marks the app as rated, which stops onKeyDown from routing
                // Back through RateActivity afterwards; Later just closes the dialog.
                SharedPrefsManager.setAppRated(getApplicationContext(), true);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        builder.setView(dialogLayout);

        alert = builder.create();
        // A transparent window background leaves the custom layout as the only thing drawn for the
        // dialog.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.show();
    }

    /**
     * Prepares and starts cropping for a picked image; UCrop returns its result to
     * onActivityResult under U_CROP_GALLERY_RESULT.
     */
    public void requestWallpaperFromGallery(final Uri uri) {
        String destinationPath = Environment.getExternalStorageDirectory().toString();

        File file = new File(Environment.getExternalStorageDirectory() + "/" + FOLDER_NAME);
        // The folder must exist before UCrop can write into it, and mkdir creates just this one
        // level under the storage root.
        if (!file.exists()) {
            file.mkdir();
        }

        // Every crop writes to this same fixed file, so a new wallpaper replaces the previous one
        // at an unchanged Uri.
        file = new File(destinationPath + "/" + FOLDER_NAME, "wallpaper");
        Uri destinationUri = Uri.fromFile(file);
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        final int width = DisplayUtils.getScreenWidth(display);
        final int height = DisplayUtils.getMaxScreenHeight(display);
        // Screen width and height serve both as the aspect ratio and as the size cap: on a
        // 1080×1920 display, the crop frame is locked to 9:16 and the output is at most 1080×1920
        // pixels.
        UCrop.of(uri, destinationUri)
                .withAspectRatio(width, height)
                .withMaxResultSize(width, height)
                .withOptions(options)
                .start(SettingsActivity.this, U_CROP_GALLERY_RESULT);
    }

    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        // A null output Uri leaves the current wallpaper and preferences untouched.
        if (resultUri != null) {
            BitmapHelper.saveBlurredBitmap(SettingsActivity.this, resultUri.toString());
            SharedPrefsManager.setWallpaper(SettingsActivity.this, resultUri.toString());
            // The output Uri never changes between crops, so without invalidation Picasso could
            // serve the previous wallpaper from its cache.
            Picasso.with(SettingsActivity.this).invalidate(resultUri);
            WallpaperUtils.setSystemWallpaper(resultUri, getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager receives the raw result and reports back through the listener callbacks
        // below, because this activity was registered as its listener.
        permissionsManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(final String[] permissions, final PermissionsMethod method) {
        // Only the wallpaper flow is resumed; other PermissionsMethod values do nothing here.
        switch (method) {
            case WALLPAPER:
                openGalleryDialog();
                break;
        }
    }

    @Override
    public void onPermissionDenied(final String[] permissions, final PermissionsMethod method) {
        // A denial is only logged, and no dialog opens.
        Log.e("permissions", "denied");
    }

    @Override
    public void onCheckStateChange(final RMSwitch switchView, final boolean isChecked) {
    }
}
