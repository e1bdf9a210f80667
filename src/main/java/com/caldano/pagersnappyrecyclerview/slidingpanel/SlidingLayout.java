/*
 * A full-screen RelativeLayout panel that the user drags up and down by changing its own top and
 * bottom layout margins. It draws a background bitmap clipped to a rounded rectangle that follows
 * the panel's top edge. onGlobalLayout measures the panel once and parks it below the screen.
 * onTouch then moves it with the finger, and on release hands off to a Rebound spring (expand) or
 * a ValueAnimator (anchor, collapse); all of these write the shared LayoutParams rl and report a
 * position to the OnPanelInfoChangedListener. The panel also hosts a quick-settings toolbar:
 * Wi-Fi, Bluetooth, ringer, flashlight and brightness controls backed by system services and
 * broadcast receivers, plus app buttons that build intents and pass them to the listener. The host
 * must set the listener before the panel is dragged or an app button is tapped, and should call
 * onResume and onPause so receiver registration stays paired.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity;
import com.caldano.pagersnappyrecyclerview.ui.view.MaterialSlider;
import com.caldano.pagersnappyrecyclerview.util.DeviceSystem;
import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;
import com.caldano.pagersnappyrecyclerview.util.PermissionUtils;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsManager;
import com.caldano.pagersnappyrecyclerview.util.permissions.PermissionsMethod;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/**
 * <h3>The class represents a sliding panel that draws a bitmap clipped to rounded corners. It can be anchored, expanded or collapsed.</h3>
 * <p>
 * This class measures itself based on the whole screen height
 * </p>
 */
public class SlidingLayout extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener, View.OnClickListener, Target {
    private static final String TAG = "SlidingLayout";
    private static final int ANIMATION_DURATION = 100;
    /**
     * Static, so it is shared by every instance. It holds the legacy Camera opened for the torch
     * on pre-M devices, so that disableFlashlight can stop and release that same object.
     */
    private static Camera camera;

    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;

    private SlidingToolbarOvalButton wifiImageView;
    private SlidingToolbarOvalButton bluetoothImageView;
    private SlidingToolbarOvalButton ringerModeImageView;
    private SlidingToolbarOvalButton flashImageView;
    private SlidingToolbarOvalButton autoBrightness;
    private MaterialSlider seekBarBright;

    private SlidingToolbarAppsButton imageViewAlarm;
    private SlidingToolbarAppsButton imageViewCalculator;
    private SlidingToolbarAppsButton imageViewCamera;
    private SlidingToolbarAppsButton imageViewCalendar;
    private SlidingToolbarAppsButton imageViewSettings;

    /**
     * Pixel values set in init from 10, 20 and 20 dp. They are the horizontal inset of the rounded
     * clip, its corner radius, and the amount trimmed from the bottom of the bitmap's destination
     * rectangle.
     */
    private float margins;
    private float radius;
    private float marginBottom;
    private Path roundedCornersPath;
    private RectF roundedCornersRect;
    /**
     * Drawn in onDraw. It is recycled and cleared on detach, so a new bitmap has to be supplied
     * after the view is attached again.
     */
    private Bitmap bitmap;
    /**
     * Reused by every onDraw call, so the draw pass does not allocate new rectangles on each
     * frame.
     */
    private Rect clipBounds = new Rect();
    private Rect srcBounds = new Rect();
    private Paint tintPaint = new Paint();
    /**
     * The top margin at which the panel is fully shown, computed in onGlobalLayout as screenHeight
     * minus the measured height plus anchorHeight.
     */
    private int maxMarginTop;
    /**
     * The top margin of the anchored state, screenHeight minus anchorHeight, so only a strip of
     * anchorHeight pixels stays visible at the bottom of the screen.
     */
    private int anchorPoint;
    private int anchorHeight;
    private int screenHeight;
    /**
     * The last computed openness: 0 when the top margin is panelSpan or more below maxMarginTop,
     * and 1 at maxMarginTop. It is clamped only at 0, so dragging above maxMarginTop yields values
     * above 1.
     */
    float position;
    private int offset;
    private OnPanelInfoChangedListener panelListener;
    public PermissionsManager permissionsManager;

    private boolean flashlightIsOn = false;
    private boolean askedForWriteSettings = false;
    private boolean mRegisteredReceivers = false;

    // MOVE
    private float touchY;
    /**
     * Scratch values for ACTION_MOVE: the finger's travel since the previous event and the margins
     * that travel produces.
     */
    float dy;
    /**
     * The distance in pixels between the parked top margin (screenHeight) and maxMarginTop. Every
     * position calculation divides by it, so onGlobalLayout has to set it before any touch or
     * draw.
     */
    private int panelSpan;
    private int tMargin;
    private int bMargin;
    /**
     * The LayoutParams of this view, fetched in onGlobalLayout and onTouch and written by the
     * drag, animations and onDraw. anchor, expand and onDraw dereference it, so they depend on
     * layout having run first.
     */
    private RelativeLayout.LayoutParams rl;

    /**
     * Changed only through setPanelState, which runs when an animation finishes or when a release
     * happens at or above maxMarginTop.
     */
    PanelState panelState = PanelState.ANCHORED;

    /**
     * PanelState informs the external listener about the current state the panel is in.
     */
    public enum PanelState {
        EXPANDED,
        ANCHORED,
        COLLAPSED
    }

    private BroadcastReceiver wifiStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without EXTRA_WIFI_STATE yields WIFI_STATE_UNKNOWN, which setWifiIcon
            // ignores, so the button keeps its last state.
            int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int numberOfLevels = 4;
            WifiInfo wifiInfo = null;
            // A failure while reading the connection info is only logged and does not stop the
            // icon update below.
            try {
                wifiInfo = wifiManager.getConnectionInfo();
                int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setWifiIcon(newState);
        }
    };

    private BroadcastReceiver blueToothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing EXTRA_STATE is treated as STATE_OFF, which shows the button as
                // disabled.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                setBluetoothIcon(state);
            }
        }
    };

    /**
     * Each constructor skips init in the layout editor, so no services, receivers or child views
     * are set up in the preview.
     */
    public SlidingLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * The flashlight button needs this manager before it can switch the torch on. While none is
     * set, tapping that button does nothing.
     */
    public void setPermissionsManager(PermissionsManager permissionsManager) {
        this.permissionsManager = permissionsManager;
    }

    /**
     * The order of steps matters. Metrics come first because anchorPoint needs them. Inflation
     * comes next so the toolbar and brightness setup can find their child views. The layout
     * listener is attached before sizing happens.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        // A RelativeLayout is a ViewGroup and skips onDraw by default. Clearing that flag lets the
        // bitmap be drawn.
        setWillNotDraw(false);
        getResources().getDisplayMetrics();
        margins = DisplayUtils.dpToPx(10);
        radius = DisplayUtils.dpToPx(20);
        marginBottom = DisplayUtils.dpToPx(20);
        // On KitKat the navigation bar height is added to the screen height before the anchor
        // values are derived from it.
        screenHeight = ViewHelper.getScreenHeight(getContext());
        int navBarHeight = ViewHelper.getNavigationBarSize(getContext());
        if (DeviceSystem.isKitkat()) {
            screenHeight += navBarHeight;
        }
        // The anchor strip is as tall as the navigation bar. Example: screenHeight 1920 and a bar
        // of 144 give anchorPoint 1776, leaving 144 px of the panel on screen. With no bar,
        // anchorPoint equals screenHeight, the same position as collapsed.
        anchorHeight = navBarHeight;
        anchorPoint = screenHeight - anchorHeight;

        inflate(getContext(), R.layout.slide_root, this);
        View physicalButtonsSpace = findViewById(R.id.physicalButtonsSpace);
        // The spacer inside the layout is shown only when the device has a navigation bar, keeping
        // toolbar content out from under it.
        if (navBarHeight > 0) {
            physicalButtonsSpace.setVisibility(VISIBLE);
        }
        initRoundedCornersElements();

        // maxMarginTop depends on the measured height, so sizing waits for the first global layout
        // rather than being done here.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnTouchListener(this);
        initToolbar();
        initBrightnessSeekBar();

    }

    private void initRoundedCornersElements() {
        roundedCornersPath = new Path();
        roundedCornersRect = new RectF();
        roundedCornersPath.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * The Wi-Fi and Bluetooth buttons are looked up before registerReceivers, so broadcasts that
     * arrive right away find their buttons. Registering here also turns the first onResume call
     * into a no-op until onPause unregisters.
     */
    private void initToolbar() {
        initWifi();
        initBluetooth();
        registerReceivers();
        initRingerMode();
        initFlashlight();
        initApps();
    }

    /**
     * All five buttons route to this class's onClick, which switches on the view id.
     */
    private void initApps() {
        imageViewAlarm = (SlidingToolbarAppsButton) findViewById(R.id.l_sliding_apps_alarm);
        imageViewCalculator = (SlidingToolbarAppsButton) findViewById(R.id.l_sliding_apps_calculator);
        imageViewCamera = (SlidingToolbarAppsButton) findViewById(R.id.l_sliding_apps_camera);
        imageViewCalendar = (SlidingToolbarAppsButton) findViewById(R.id.l_sliding_apps_calendar);
        imageViewSettings = (SlidingToolbarAppsButton) findViewById(R.id.l_sliding_apps_settings);
        imageViewAlarm.setOnClickListener(this);
        imageViewCalculator.setOnClickListener(this);
        imageViewCamera.setOnClickListener(this);
        imageViewCalendar.setOnClickListener(this);
        imageViewSettings.setOnClickListener(this);
    }

    public void setPanelExpansionListener(OnPanelInfoChangedListener listener) {
        this.panelListener = listener;
    }

    /**
     * @return Retrieve current {@link PanelState}.
     */
    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * This method sets the bitmap for this view. Be aware that the bitmap will be recycled when
     * the view is detached from the window.
     *
     * @param bitmap The bitmap to be drawn by this view.
     */
    public synchronized void setBitmap(Bitmap bitmap, boolean scaleCenterCrop) {
        // Null or recycled bitmaps are ignored and the current one stays. Because of this,
        // Picasso's placeholder and failure callbacks leave the last loaded image on screen.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // Center-crop scales the image to the full screen size, so the rows chosen by srcBounds in
        // onDraw line up with screen coordinates.
        if (scaleCenterCrop) {
            this.bitmap = ViewHelper.scaleCenterCrop(bitmap, screenHeight, ViewHelper.getScreenWidth(getContext()));
        } else {
            this.bitmap = bitmap;
        }
        invalidate();
    }


    /**
     * Stores the state and notifies the listener. Every state change goes through here, so
     * listeners see each transition.
     */
    private synchronized void setPanelState(PanelState panelState) {
        this.panelState = panelState;
        if (panelListener != null) {
            panelListener.onPanelStateChanged(panelState);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any held bitmap is recycled, including one passed to setBitmap without scaling, which is
        // stored as given.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // clipBounds starts as the canvas clip. srcBounds picks the bitmap rows from the panel's
        // top margin down to the screen bottom, so the image stays fixed to the screen while the
        // panel slides over it.
        canvas.getClipBounds(clipBounds);

        //translate srcBounds to starting point on screen
        srcBounds.top = rl.topMargin;
        srcBounds.bottom = screenHeight;
        // The destination is made as tall as the source, so nothing is stretched vertically.
        // Example: topMargin 800 on a 1920 screen copies rows 800 to 1920 into an area 1120 pixels
        // tall.
        clipBounds.bottom = clipBounds.top + srcBounds.height();

        srcBounds.left = clipBounds.left;
        srcBounds.right = clipBounds.right;

        // Example: maxMarginTop 400, panelSpan 1520 and topMargin 1160 give 1 - 760/1520 = 0.5.
        position = 1.0f - (float) (rl.topMargin - maxMarginTop) / panelSpan;
        if (position < 0) position = 0;
        if (panelListener != null) {
            // The reported height is the part of the panel visible above the anchor strip.
            panelListener.onPanelHeightChanged(srcBounds.height() - anchorHeight, position);
        }

        // The clip rectangle spans the clip width minus margins on each side and starts 50 px
        // below the clip top. Its bottom moves with offset, the distance of the panel below its
        // fully open margin, less the corner radius.
        roundedCornersRect.set(clipBounds);
        roundedCornersRect.left = margins;
        roundedCornersRect.right -= margins;

        offset = rl.topMargin - maxMarginTop;
        roundedCornersRect.bottom += offset - radius;
        roundedCornersRect.top += 50;

        roundedCornersPath.reset();
        roundedCornersPath.addRoundRect(roundedCornersRect, radius, radius, Path.Direction.CCW);

        // The bitmap's destination bottom is shifted by the same offset, less marginBottom rather
        // than the radius.
        clipBounds.bottom += offset - marginBottom;

        if (bitmap != null) {
            canvas.clipPath(roundedCornersPath);
            canvas.drawBitmap(bitmap, srcBounds, clipBounds, null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the panel itself are handled. All of them are consumed, including ones
        // on this view that are not handled here.
        if (v == this) {
            // The params are fetched again on every event, so margins set elsewhere, for example
            // by an animation, are picked up before moving.
            rl = (RelativeLayout.LayoutParams) v.getLayoutParams();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view itself moves during the
                    // drag, which would shift view-local coordinates under the finger.
                    touchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release with the finger at or above maxMarginTop on screen marks the panel
                    // expanded without animating, leaving it wherever the drag put it.
                    if (event.getRawY() <= maxMarginTop) { //stay expanded
                        setPanelState(PanelState.EXPANDED);
                        return true;
                    }

                    //above the anchor point (or near the top when already expanded) we expand,
                    //otherwise we animate to fully collapsed.
                    if (panelState != PanelState.EXPANDED &&
                            rl.topMargin < anchorPoint) {
                        expand();
                    } else if (panelState == PanelState.EXPANDED &&
                            rl.topMargin < maxMarginTop + anchorHeight) {
                        expand();
                    } else { //collapse panel
                        collapse();
                        // Position 0 is reported at once; the collapse animation then reports its
                        // own frames as it runs.
                        panelListener.onPanelMoved(0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    dy = event.getRawY() - touchY;
                    // The top margin follows the finger while the bottom margin moves the opposite
                    // way, so the sum of both margins stays unchanged.
                    tMargin = (int) (rl.topMargin + dy);
                    bMargin = (int) (rl.bottomMargin - dy);

                    //cancel move up further than this
                    if (tMargin < maxMarginTop - anchorHeight) {
                        tMargin = maxMarginTop - anchorHeight;
                        bMargin = -maxMarginTop;
                    } else {
                        //Inform the listener of the panel movement

                        //position starts from 0 at the bottom and grows as the top margin approaches the max panel margin
                        position = 1.0f - (float) (tMargin - maxMarginTop) / panelSpan;
                        if (position < 0) position = 0;
                        panelListener.onPanelMoved(position);
                    }

                    rl.topMargin = tMargin;
                    rl.bottomMargin = bMargin;
                    setLayoutParams(rl);

                    // touchY is reset on every move, so each dy is measured from the previous
                    // event and not from the initial touch.
                    touchY = event.getRawY();
                    break;
            }
        }
        return true;
    }

    /**
     * Moves the top margin from "from" to "to" by interpolating linearly with a spring value going
     * from 0 to 1, using Origami tension 80 and friction 6. The final state is published only once
     * the spring comes to rest.
     */
    private void animateRebound(final int from, final int to, final PanelState stateAfterFinish) {

        // Create a system to run the physics loop for a set of springs.
        SpringSystem springSystem = SpringSystem.create();

        // Add a spring to the system.
        Spring animSpring = springSystem.createSpring();

        // Configure the spring's tension and friction.
        SpringConfig springConfig = SpringConfig.fromOrigamiTensionAndFriction(80, 6);
        animSpring.setSpringConfig(springConfig);

        // The spring is placed at rest at 0, so the setEndValue(1) call below starts the motion
        // from "from".
        animSpring.setCurrentValue(0);
        animSpring.setAtRest();
        animSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringAtRest(Spring spring) {
                setPanelState(stateAfterFinish);
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                // You can observe the updates in the spring
                // state by asking its current value in onSpringUpdate.
                double springVal = spring.getCurrentValue();

                // Example: from 1776 to 256 with a spring value of 0.5 gives 1016. A spring value
                // beyond 1 puts the margin past "to".
                int value = (int) ((to - from) * springVal) + from;
                rl.topMargin = value;
                // During animations the bottom margin is set to minus the view height minus the
                // top margin, unlike the drag, which shifts it by the negated finger travel.
                rl.bottomMargin = -getHeight() - value;
                setLayoutParams(rl);
                float position = 1.0f - (float) (value - maxMarginTop) / panelSpan;
                if (position < 0) position = 0;
                // Uses the same formula and the same clamp at 0 as the drag. The listener is
                // called on every frame.
                panelListener.onPanelMoved(position);
            }
        });

        // Set the spring in motion; moving from 0 to 1.
        animSpring.setEndValue(1);
    }

    /**
     * Applies the same margin and position updates as animateRebound, eased over a fixed duration.
     * Android calls onAnimationEnd after a cancel as well, so the state is published either way.
     */
    private void animate(final int from, final int to, int duration, final PanelState stateAfterFinish) {
        ValueAnimator animation = ValueAnimator.ofInt(from, to);

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                rl.topMargin = value;
                rl.bottomMargin = -getHeight() - value;
                setLayoutParams(rl);

                //position from 0 to 1 as it goes from max layout margin to top margin
                float position = 1.0f - (float) (value - maxMarginTop) / panelSpan;
                if (position < 0) position = 0;
                panelListener.onPanelMoved(position);
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setPanelState(stateAfterFinish);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    /**
     * Animate between current and anchored state
     */
    public void anchor() {
        // Uses a 50 ms ease and reads rl, so it depends on the first layout having run.
        animate(rl.topMargin, anchorPoint, 50, PanelState.ANCHORED);

    }

    public void expand() {
        // Targets anchorHeight above maxMarginTop, the same upper limit that the drag is clamped
        // to.
        animateRebound(rl.topMargin, maxMarginTop - anchorHeight, PanelState.EXPANDED);
    }

    /**
     * Animate between current state and collapsed
     */
    public void collapse() {
        // The rl guard lets onPause run harmlessly before the first layout. The target is
        // screenHeight, the parked position set by onGlobalLayout.
        if (rl != null) animate(rl.topMargin, screenHeight, 100, PanelState.COLLAPSED);
    }

    private void initWifi() {
        // WifiManager is taken from the application context, as Android requires, so an Activity
        // context is not held by the service.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiImageView = (SlidingToolbarOvalButton) findViewById(R.id.sliding_l_wifi);
        if (wifiImageView != null) {
            wifiImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("TOUCH", "ON CLICK");
                    // The tap only requests the change. The icon follows when the Wi-Fi state
                    // broadcast arrives.
                    boolean wifiEnabled = wifiManager.isWifiEnabled();
                    wifiManager.setWifiEnabled(!wifiEnabled);
                }
            });
            setWifiIcon(wifiManager.getWifiState());
        }
    }

    /**
     * Transitional states show their target: disabling as disabled and enabling as enabled.
     * Unknown or other values leave the button unchanged.
     */
    private void setWifiIcon(int wiFiState) {
        if (wifiImageView != null) {
            switch (wiFiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiImageView.setButtonState(ImageButtonState.DISABLED);
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    wifiImageView.setButtonState(ImageButtonState.DISABLED);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiImageView.setButtonState(ImageButtonState.ENABLED);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    wifiImageView.setButtonState(ImageButtonState.ENABLED);
                    break;

            }
        }
    }

    private void initBluetooth() {

        // getDefaultAdapter returns null on devices without Bluetooth. The surrounding catch keeps
        // that case from aborting init, and the button is then left without a listener.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Bluetooth toggle
            bluetoothImageView = (SlidingToolbarOvalButton) findViewById(R.id.sliding_l_bluetooth);
            // Read first, so a missing adapter fails before the listener is attached.
            setBluetoothIcon(bluetoothAdapter.getState());

            bluetoothImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like Wi-Fi, the tap only requests the change. The button updates through
                    // blueToothBroadcastReceiver.
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();

                    } else {
                        bluetoothAdapter.enable();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike Wi-Fi, transitional states get their own ENABLING and DISABLING button states.
     */
    private void setBluetoothIcon(int state) {
        if (bluetoothImageView != null) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    bluetoothImageView.setButtonState(ImageButtonState.DISABLED);
                    break;
                case BluetoothAdapter.STATE_ON:
                    bluetoothImageView.setButtonState(ImageButtonState.ENABLED);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothImageView.setButtonState(ImageButtonState.DISABLING);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothImageView.setButtonState(ImageButtonState.ENABLING);
                    break;

            }
        }
    }

    private void initRingerMode() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        ringerModeImageView = (SlidingToolbarOvalButton) findViewById(R.id.sliding_l_ringer);

        ringerModeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check policy
                NotificationManager notificationManager =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android N, moving into or out of silent mode needs Do Not Disturb access.
                // Without it the tap opens that settings screen instead of changing the mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        !notificationManager.isNotificationPolicyAccessGranted()) {

                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    getContext().startActivity(intent);

                } else {
                    //silent -> vibrate
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                    //normal -> silent
                    else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    //vibrate -> normal
                    else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
                // The icon is refreshed from the mode actually in effect, so it stays correct when
                // the settings screen was opened instead.
                setRingerModeIcon(audioManager.getRingerMode());


            }
        });
        setRingerModeIcon(audioManager.getRingerMode());
    }

    /**
     * The button is highlighted whenever sound is muted, silent or vibrate. Normal mode shows as
     * disabled with the sound-on icon. Other modes leave the button as it was.
     */
    public void setRingerModeIcon(int mode) {
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT:
                ringerModeImageView.setButtonState(ImageButtonState.ENABLED);
                ringerModeImageView.setImageResource(R.drawable.toolbar_icon_sound_silent);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                ringerModeImageView.setButtonState(ImageButtonState.DISABLED);
                ringerModeImageView.setImageResource(R.drawable.toolbar_icon_sound_on);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ringerModeImageView.setButtonState(ImageButtonState.ENABLED);
                ringerModeImageView.setImageResource(R.drawable.toolbar_icon_sound_vibration);
                break;
        }
    }

    /**
     * Called at the end of initBrightnessSeekBar because setIconAutoBrightness writes to
     * seekBarBright, which has to exist by then.
     */
    private void initAutoBrightness() {
        autoBrightness = (SlidingToolbarOvalButton) findViewById(R.id.action_l_brightness);

        autoBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing setting is read as automatic mode.
                int brightnessMode = android.provider.Settings.System.getInt(getContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                if (PermissionUtils.checkWriteSettingsPermission(getContext())) {
                    // Leaving automatic mode also sets brightness to 127, the middle of the 0..255
                    // slider range.
                    if (brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        android.provider.Settings.System.putInt(getContext().getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        setIconAutoBrightness();
                    } else {
                        android.provider.Settings.System.putInt(getContext().getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        android.provider.Settings.System.putInt(getContext().getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS, 127);
                        setIconAutoBrightness();
                    }
                } else {
                    askForWriteSettingsPermission();
                }
            }
        });
        setIconAutoBrightness();
    }

    /**
     * Without write-settings permission the button is left untouched. In automatic mode the slider
     * is also reset to 127.
     */
    private void setIconAutoBrightness() {
        if (PermissionUtils.checkWriteSettingsPermission(getContext())) {
            int brightnessMode = android.provider.Settings.System.getInt(getContext().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            if (brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                autoBrightness.setButtonState(ImageButtonState.ENABLED);
                seekBarBright.setValue(127);
            } else {
                autoBrightness.setButtonState(ImageButtonState.DISABLED);
            }
        }
    }

    private void initFlashlight() {
        flashImageView = (SlidingToolbarOvalButton) findViewById(R.id.sliding_l_flashlight);
        // The button starts off, matching flashlightIsOn being false, regardless of any torch left
        // on by another app.
        flashImageView.setButtonState(ImageButtonState.DISABLED);
        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flashlightIsOn) {
                    // If no manager is set or the permission check returns false, the tap leaves
                    // the torch and the button as they were.
                    if (permissionsManager != null &&
                            permissionsManager.checkPermission(Manifest.permission.CAMERA,
                                    PermissionsMethod.CAMERA)) {

                        // A torch that could not be switched on leaves the button off.
                        if (enableFlashlight()) {
                            flashlightIsOn = true;
                            flashImageView.setButtonState(ImageButtonState.ENABLED);
                        }
                    }
                } else {
                    disableFlashlight();
                    flashlightIsOn = false;
                    flashImageView.setButtonState(ImageButtonState.DISABLED);
                }
            }
        });
    }

    /**
     * Returns whether the torch was switched on. From M, CameraManager turns on torch mode for the
     * first listed camera id. Older versions open the legacy Camera into the static field and
     * start a preview with the torch flash mode.
     */
    public boolean enableFlashlight() {
        Log.d(TAG, "Enable flash light");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager camManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            try {
                // A device without a camera has an empty id list.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
                return false;
            }
        } else {
            try {
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                flashImageView.setButtonState(ImageButtonState.ENABLED);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void disableFlashlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager camManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            try {
                // The first camera id is used again so the same torch is turned off. An access
                // error is swallowed, and flashlightIsOn is cleared by the caller anyway.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {

            }

        } else {
            try {
                // The null check makes repeated calls harmless. Releasing the Camera frees it for
                // other apps.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, which is the matching
     * startActivity applies to implicit intents.
     */
    public boolean isApplicationForIntent(Intent intent) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();

        boolean isOk = false;
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri != null) {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Debounced: after one request, further calls within 2000 ms do nothing. A slider drag that
     * fires many value changes therefore opens the settings screen only once.
     */
    private void askForWriteSettingsPermission() {
        if (!askedForWriteSettings) {
            askedForWriteSettings = true;
            Intent grantIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            if (isApplicationForIntent(grantIntent)) {
                getContext().startActivity(grantIntent);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    askedForWriteSettings = false;
                }
            }, 2000);
        }
    }

    /**
     * The range 0 to 255 matches SCREEN_BRIGHTNESS. In automatic mode the slider shows 127;
     * otherwise it shows the stored brightness, but only when write-settings permission is held.
     */
    public void initBrightnessSeekBar() {
        seekBarBright = (MaterialSlider) findViewById(R.id.sliding_l__brightness_seekBar);
        seekBarBright.setMax(255);
        int brightnessMode = android.provider.Settings.System.getInt(getContext().getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        if (brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            seekBarBright.setValue(127);
        } else if (PermissionUtils.checkWriteSettingsPermission(getContext())) {
            seekBarBright.setValue(android.provider.Settings.System.getInt(getContext().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS, 127));
        }

        seekBarBright.setOnValueChangedListener(new MaterialSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                Log.e("MaterialSlider", "onValueChanged: " + Integer.toString(value));
                // Each slider change writes the system brightness directly, or asks for permission
                // through the debounced request.
                if (PermissionUtils.checkWriteSettingsPermission(getContext())) {
                    android.provider.Settings.System.putInt(getContext().getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
                } else {
                    askForWriteSettingsPermission();
                }
            }
        });
        seekBarBright.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case (MotionEvent.ACTION_DOWN):
                        // Touching the slider first switches the system to manual mode, so the
                        // brightness values written during the drag are the ones in use.
                        if (PermissionUtils.checkWriteSettingsPermission(getContext())) {
                            android.provider.Settings.System.putInt(getContext().getContentResolver(),
                                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }

                        break;
                    case (MotionEvent.ACTION_UP):
                        // After the finger lifts or the touch is cancelled, the auto-brightness
                        // button is refreshed to show the mode that touching the slider set.
                        setIconAutoBrightness();

                        break;
                    case (MotionEvent.ACTION_CANCEL):
                        setIconAutoBrightness();
                        break;
                }
                // Returning false lets the slider handle the same touch for its own dragging.
                return false;
            }
        });
        // Must stay last, because the auto-brightness icon update reads and writes the slider set
        // up above.
        initAutoBrightness();
    }

    public void onResume() {
        // Paired with onPause. The mRegisteredReceivers flag keeps repeated calls from registering
        // twice.
        registerReceivers();
    }

    public void onPause() {
        // The panel is collapsed before receivers are removed, so it comes back parked below the
        // screen.
        collapse();
        unregisterReceivers();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.l_sliding_apps_alarm:
                Intent openClockIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                panelListener.onApplicationOpen(openClockIntent);
                break;
            case R.id.l_sliding_apps_calculator:
                Intent appIntent = new Intent();
                appIntent.setAction(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                // If no activity handles the calculator category, installed packages are scanned
                // for a name containing "calculator", and the last match in list order wins. With
                // no match nothing happens; a toast appears only when the matched package has no
                // launch intent.
                if (isApplicationForIntent(appIntent)) {
                    panelListener.onApplicationOpen(appIntent);
                } else {
                    String packageName = null;
                    PackageManager pm = getContext().getPackageManager();
                    List<PackageInfo> packs = pm.getInstalledPackages(0);
                    for (PackageInfo pi : packs) {
                        if (pi.packageName.toLowerCase().contains("calculator"))
                            packageName = pi.packageName;
                    }
                    if (packageName != null && !packageName.isEmpty()) {
                        Intent intent = pm.getLaunchIntentForPackage(packageName);

                        if (intent != null) {
                            panelListener.onApplicationOpen(intent);
                        } else {
                            Toast.makeText(getContext(), "No calculator installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.l_sliding_apps_camera:
                Intent openCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                panelListener.onApplicationOpen(openCamera);
                break;

            case R.id.l_sliding_apps_calendar:
                // Builds a calendar provider "time" URI carrying the current epoch millis, which
                // asks a calendar app to open at the present moment.
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, System.currentTimeMillis());
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                panelListener.onApplicationOpen(intent);
                break;
            case R.id.l_sliding_apps_settings:

                // The panel collapses before the settings screen opens.
                collapse();
                Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                panelListener.onApplicationOpen(settingsIntent);
                break;
        }
    }

    private static boolean tryActivityIntent(final Context ctx, Intent intent) {
        try {
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // Example: screen 1920, measured height 1600 and anchorHeight 144 give maxMarginTop 464
        // and panelSpan 1456.
        int viewHeight = getMeasuredHeight();

        maxMarginTop = screenHeight - viewHeight + anchorHeight;
        rl = (RelativeLayout.LayoutParams) getLayoutParams();
        // Both margins are set to screenHeight, which parks the panel fully below the screen until
        // it is dragged or animated.
        rl.topMargin = screenHeight;
        rl.bottomMargin = screenHeight;
        panelSpan = screenHeight - maxMarginTop;
        setLayoutParams(rl);
        // The listener removes itself so sizing runs once. removeOnGlobalLayoutListener only
        // exists from Jelly Bean, so older devices use the deprecated name.
        if (DeviceSystem.isJellyBean()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setBitmap(bitmap, true);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        setBitmap(null, false);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        setBitmap(null, false);
    }

    private void registerReceivers() {
        // Bluetooth listens for adapter state changes, and Wi-Fi for network and Wi-Fi state
        // actions. The flag prevents a second registration from init followed by onResume.
        if (!mRegisteredReceivers) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            getContext().registerReceiver(blueToothBroadcastReceiver, filter);
            IntentFilter wifiStateChangeFilter = new IntentFilter();
            wifiStateChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiStateChangeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wifiStateChangeFilter.addAction(WifiManager.EXTRA_WIFI_STATE);
            getContext().registerReceiver(wifiStateBroadcastReceiver, wifiStateChangeFilter);
            mRegisteredReceivers = true;
        }
    }

    private void unregisterReceivers() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // flag keeps a second onPause from reaching that call.
        if (mRegisteredReceivers) {
            if (wifiStateBroadcastReceiver != null) {
                wifiStateBroadcastReceiver.clearAbortBroadcast();
                getContext().unregisterReceiver(wifiStateBroadcastReceiver);
            }
            if(blueToothBroadcastReceiver != null){
                blueToothBroadcastReceiver.clearAbortBroadcast();
                getContext().unregisterReceiver(blueToothBroadcastReceiver);
            }
            mRegisteredReceivers = false;
        }
    }

    public interface PanelStateListener {
        /**
         * panelHeight is the visible height above the anchor strip in pixels. The positions use
         * the same scale as the position field: 0 is collapsed, and values can exceed 1.
         */
        void onPanelHeightChanged(int panelHeight, float position);

        void onPanelStateChanged(PanelState panelState);

        void onPanelMoved(float position);
    }


    /**
     * Adds onApplicationOpen, through which the app buttons hand their intents to the host instead
     * of starting activities here.
     */
    public interface OnPanelInfoChangedListener extends PanelStateListener {
        void onApplicationOpen(Intent intent);
    }
}
