/*
 * Keeps app settings in one private SharedPreferences file. Typed save and get helpers form the
 * bottom layer, and per-setting accessors are built on them, each with a fixed key and default.
 * Feedback is stored as a Gson JSON string. The allowed-applications list is a string set that is
 * changed by reading a copy, editing it and writing the whole set back. Boolean saves use commit,
 * while every other save uses apply.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.caldano.pagersnappyrecyclerview.ui.settings.feedback.FeedbackHolder;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefsManager {

    /**
     * Used as the preferences file name and as the prefix of every key constant below, so the file
     * name and all keys depend on this class's fully qualified name; moving or renaming the class
     * changes them and leaves previously saved values unread.
     */
    private static final String SHARED_PREFERENCES_KEY = SharedPrefsManager.class.getName() + ".preferences_key";


    private static final String PREFERENCE_VIBRATIONS_ENABLED_KEY = SHARED_PREFERENCES_KEY + ".vibration_enabled";
    private static final String PREFERENCE_LOCKSCREEN_ENABLED_KEY = SHARED_PREFERENCES_KEY + ".lockscreen_enabled";
    private static final String PREFERENCE_WAKELOCK_ENABLED_KEY = SHARED_PREFERENCES_KEY + ".wakelock_enabled";
    private static final String PREFERENCE_24H_FORMAT = SHARED_PREFERENCES_KEY + ".24h_format";
    private static final String PREFERENCE_SECURITY = SHARED_PREFERENCES_KEY + ".security";
    private static final String PREFERENCE_DARKEN_WALLPAPER = SHARED_PREFERENCES_KEY + ".darken_wallpaper";
    private static final String PREFERENCE_HIDE_SENSITIVE_NOTIFICATIONS = SHARED_PREFERENCES_KEY + ".hide_sensitive_notifications";
    private static final String PREFERENCE_SELFIE_INTRUDER = SHARED_PREFERENCES_KEY + ".intruder_selfie";
    private static final String PREFERENCE_SHOW_ALBUM_COVER = SHARED_PREFERENCES_KEY +".show_album_cover";
    private static final String PREFERENCE_WALLPAPER_IMAGE = SHARED_PREFERENCES_KEY + ".wallpaper_image";
    private static final String PREFERENCE_BLURRED_WALLPAPER_IMAGE = SHARED_PREFERENCES_KEY + ".blurred_wallpaper_image";
    private static final String PREFERENCE_AUTO_ROTATE = SHARED_PREFERENCES_KEY + ".auto_rotate";
    private static final String FIRST_TIME = SHARED_PREFERENCES_KEY + ".first_time";
    private static final String PREFERENCE_NOTIFICATION_ALLOWED_APPS = SHARED_PREFERENCES_KEY + ".allowed_applications";
    private static final String PREFERENCE_SHOW_TEMPERATURE_IN_CELCIUS = SHARED_PREFERENCES_KEY + ".show_temperature_in_celcius";
    private static final String PREFERENCE_EMAIL_ADDRESS = SHARED_PREFERENCES_KEY + ".forgotten_email";
    private static final String PREFERENCE_EMAIL_SEND_TIME = SHARED_PREFERENCES_KEY + ".forgotten_email_send_time";
    private static final String PREFERENCE_ROOT_VISIBLE = SHARED_PREFERENCES_KEY + ".root_layout_visible";
    private static final String PREFERENCE_DIALOG_AD_COUNT = SHARED_PREFERENCES_KEY + ".dialog_ad_count";
    /**
     * These three keys are public so other code can use them with the generic helpers; the suffix
     * text is the stored key, so changing its spelling loses values already saved under it.
     */
    public static final String PREFERENCE_NOTIFIACTION_STYLE = SHARED_PREFERENCES_KEY + ".notifiacation_style";
    public static final String PREFERENCE_QUICK_REPLY = SHARED_PREFERENCES_KEY + ".quick_reply";
    public static final String PREFERENCE_QUICK_REPLY_SMS = SHARED_PREFERENCES_KEY + ".quick_reply_sms";

    private static final String PREFERENCE_APP_RATED = SHARED_PREFERENCES_KEY + ".app_rated";
    private static final String FEEDBACK_KEY = SHARED_PREFERENCES_KEY + ".feedback";

    public static String getDefaultKey() {
        return SHARED_PREFERENCES_KEY;
    }

    /**
     * Android caches SharedPreferences instances by name within a process, so every call here
     * shares one in-memory map regardless of which Context is passed; MODE_PRIVATE limits the file
     * to this app.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }


    /**
     * Returns null when nothing is stored or the stored string is empty, because the null default
     * passes through TextUtils.isEmpty, which treats null as empty; malformed JSON makes Gson
     * throw JsonSyntaxException instead of returning null.
     */
    @Nullable
    public static FeedbackHolder getFeedback(Context context) {
        String s = SharedPrefsManager.getString(context.getApplicationContext(), FEEDBACK_KEY, null);
        FeedbackHolder feedbackHolder = null;
        if (!TextUtils.isEmpty(s)) {
            Gson gson = new Gson();
            feedbackHolder = gson.fromJson(s, FeedbackHolder.class);
        }
        return feedbackHolder;
    }

    /**
     * Overwrites any earlier feedback with the holder's JSON; a null holder becomes the text null,
     * which getFeedback parses back to null.
     */
    public static void saveFeedback(Context context, FeedbackHolder feedbackHolder) {
        Gson gson = new Gson();
        String json = gson.toJson(feedbackHolder, FeedbackHolder.class);
        SharedPrefsManager.saveString(context.getApplicationContext(), FEEDBACK_KEY, json);
    }

    public static void removeFeedback(Context context) {
        SharedPrefsManager.remove(context.getApplicationContext(), FEEDBACK_KEY);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        // Each save helper opens its own editor, so every value is written by a separate commit or
        // apply and several keys are never batched into one write.
        return getSharedPreferences(context).edit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit writes to disk before returning, unlike the asynchronous apply used by the other
        // save helpers, so boolean saves block the calling thread briefly.
        getEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Missing keys read as false, so flags such as vibration, lockscreen or wakelock are off until
     * first saved.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static void saveString(Context context, String key, String value) {
        // apply updates the shared in-memory map at once and writes to disk in the background, so
        // a get right after this already sees the new value.
        getEditor(context).putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getEditor(context.getApplicationContext()).remove(key).apply();
    }

    public static void saveFloat(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return getSharedPreferences(context).getFloat(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Missing keys read as the empty string, not null; getForgottenEmail therefore returns an
     * empty string until an address is saved.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static void setAppRated(Context context, boolean isRated) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_APP_RATED, isRated);
    }

    public static void saveInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).apply();
    }

    /**
     * Missing keys read as 0, so getForgottenEmailTime returns 0 until a send time is stored.
     */
    public static long getLong(Context context, String key) {
        return getSharedPreferences(context).getLong(key, 0);
    }


    public static boolean isVibrationEnabled(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_VIBRATIONS_ENABLED_KEY);
    }

    public static void setVibrationEnabled(Context context, boolean isEnabled) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_VIBRATIONS_ENABLED_KEY, isEnabled);
    }

    public static boolean isLockscreenEnabled(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_LOCKSCREEN_ENABLED_KEY);
    }

    public static boolean isAppRated(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_APP_RATED, false);
    }

    public static void setLockscreenEnabled(Context context, boolean isEnabled) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_LOCKSCREEN_ENABLED_KEY, isEnabled);
    }

    public static boolean isWakelockEnabled(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_WAKELOCK_ENABLED_KEY);
    }

    public static void setWakelockEnabled(Context context, boolean isEnabled) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_WAKELOCK_ENABLED_KEY, isEnabled);
    }

    public static boolean is24hFormat(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_24H_FORMAT);
    }

    public static void set24hFormat(Context context, boolean is24HourFormat) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_24H_FORMAT, is24HourFormat);
    }

    public static void setAutoRotateMode(Context context, int autoRotateMode) {
        saveInt(context.getApplicationContext(), PREFERENCE_AUTO_ROTATE, autoRotateMode);
    }

    public static int getAutoRotateMode(Context context) {
        // Passes the caller's context as is, unlike the setter; the same named file is opened
        // either way, so the value read is the one setAutoRotateMode stored, or 0.
        return getInt(context, PREFERENCE_AUTO_ROTATE, 0);
    }

    public static void setDarkenWallpaper(Context context, boolean darken) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_DARKEN_WALLPAPER, darken);
    }

    public static void setFirstTime(Context context, boolean isFirstTime) {
        saveBoolean(context.getApplicationContext(), FIRST_TIME, isFirstTime);
    }

    public static boolean isFirstTime(Context context) {
        // Defaults to true, so a fresh install or cleared app data counts as the first run until
        // setFirstTime(false) is saved.
        return getBoolean(context.getApplicationContext(), FIRST_TIME, true);
    }

    public static boolean shouldDarkenWallpaper(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_DARKEN_WALLPAPER);
    }

    public static void setSensitiveNotifications(Context context, boolean areSensitive) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_HIDE_SENSITIVE_NOTIFICATIONS, areSensitive);
    }

    public static boolean areNotificationSensitive(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_HIDE_SENSITIVE_NOTIFICATIONS);
    }


    public static void setSelfieIntruderEnabled(Context context, boolean isEnabled) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_SELFIE_INTRUDER, isEnabled);
    }

    public static boolean isSelfieIntruderEnabled(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_SELFIE_INTRUDER);
    }


    public static void setShowAlbumCover(Context context, boolean showAlbumCover) {
        saveBoolean(context.getApplicationContext(), PREFERENCE_SHOW_ALBUM_COVER, showAlbumCover);
    }

    public static boolean getShowAlbumCover(Context context) {
        return getBoolean(context.getApplicationContext(), PREFERENCE_SHOW_ALBUM_COVER);
    }

    public static void setWallpaper(Context context, String uri) {
        saveString(context.getApplicationContext(), PREFERENCE_WALLPAPER_IMAGE, uri);
    }

    public static void setBlurredWallpaper(Context context, String path) {
        saveString(context.getApplicationContext(), PREFERENCE_BLURRED_WALLPAPER_IMAGE, path);
    }

    public static String getWallpaper(Context context) {
        // When nothing is stored, the fallback is an android.resource URI built from this app's
        // package name and a fixed resource segment, so callers get a URI string even before
        // setWallpaper has been called.
        return getString(context, PREFERENCE_WALLPAPER_IMAGE, "android.resource://" + context.getPackageName() + "/2130837728");
    }

    public static String getBlurredWallpaper(Context context) {
        // Same fallback scheme as getWallpaper, with a different fixed resource segment.
        return getString(context, PREFERENCE_BLURRED_WALLPAPER_IMAGE, "android.resource://" + context.getPackageName() + "/2130837729");
    }

    public static void saveStringSet(Context context, String key, Set<String> set) {
        // Replaces the stored set as a whole rather than merging; the merge and remove methods
        // below read the current set first and pass the edited result here.
        getSharedPreferences(context.getApplicationContext()).edit().putStringSet(key, set).apply();
    }

    public static void saveNotificationApplication(Context context, String appPackage) {
        // Adds to a fresh copy of the stored set and writes it all back; adding a package already
        // present leaves the contents unchanged but still rewrites the set.
        Set<String> notificationApplications = getNotificationApplications(context.getApplicationContext());
        notificationApplications.add(appPackage);
        saveStringSet(context.getApplicationContext(), PREFERENCE_NOTIFICATION_ALLOWED_APPS, notificationApplications);
    }

    public static void saveNotificationApplicationsSet(Context context, Set<String> notificationApplicationsSet) {
        Set<String> notificationApplications = getNotificationApplications(context.getApplicationContext());
        // Merges the given packages into the stored set instead of replacing it; an empty argument
        // rewrites the same contents, and a null argument makes addAll throw NullPointerException.
        notificationApplications.addAll(notificationApplicationsSet);
        saveStringSet(context.getApplicationContext(), PREFERENCE_NOTIFICATION_ALLOWED_APPS, notificationApplications);
    }

    public static void removeNotificationApplication(Context context, String notificationApplication) {
        Set<String> notificationApplications = getNotificationApplications(context.getApplicationContext());
        // Writes only when the package was present, so removing an unknown package causes no
        // write.
        if (notificationApplications.contains(notificationApplication)) {
            notificationApplications.remove(notificationApplication);
            saveStringSet(context.getApplicationContext(), PREFERENCE_NOTIFICATION_ALLOWED_APPS, notificationApplications);
        }
    }

    public static void removeNotificationApplications(Context context, Set<String> notificationApplications) {
        Set<String> applications = getNotificationApplications(context.getApplicationContext());
        // Unlike the single-item removal, this always writes the set back, even when none of the
        // given packages were stored; a null argument throws NullPointerException in the loop.
        for (String s : notificationApplications) {
            if (applications.contains(s)) {
                applications.remove(s);
            }
        }
        saveStringSet(context.getApplicationContext(), PREFERENCE_NOTIFICATION_ALLOWED_APPS, applications);
    }

    /**
     * Missing key yields an empty set, so callers never receive null and can add to the result
     * directly.
     */
    public static Set<String> getNotificationApplications(Context context) {
        // Copy, since the set returned by SharedPreferences must not be modified
        return new HashSet<String>(getSharedPreferences(context.getApplicationContext()).getStringSet(PREFERENCE_NOTIFICATION_ALLOWED_APPS, new HashSet<String>()));
    }

    public static void setForgottenEmail(Context context, String emailAddres) {
        saveString(context.getApplicationContext(), PREFERENCE_EMAIL_ADDRESS, emailAddres);
    }

    /**
     * The address and its send time go through separate apply calls with no link between them, so
     * either can be present without the other.
     */
    public static void setForgottenEmailTime(Context context, long currentTimeMillis) {
        saveLong(context.getApplicationContext(), PREFERENCE_EMAIL_SEND_TIME, currentTimeMillis);
    }

    public static String getForgottenEmail(Context context){
        return getString(context, PREFERENCE_EMAIL_ADDRESS);
    }

    public static long getForgottenEmailTime(Context context){
        return getLong(context, PREFERENCE_EMAIL_SEND_TIME);
    }

    public static void setDialogAdCount(Context context, int dialogAdCount) {
        saveInt(context.getApplicationContext(), PREFERENCE_DIALOG_AD_COUNT, dialogAdCount);
    }

    /**
     * Reads 0 until a count is saved; to increment, a caller must read, add and save, as no atomic
     * increment is provided.
     */
    public static int getDialogAdCount(Context context){
        return getInt(context, PREFERENCE_DIALOG_AD_COUNT, 0);
    }

    public static void setPreferenceShowTemperatureInCelcius(Context context, boolean enable) {
        saveBoolean(context, PREFERENCE_SHOW_TEMPERATURE_IN_CELCIUS, enable);
    }

    public static boolean shouldShowTemperatureInCelcius(Context context) {
        // Defaults to true, so temperatures show in Celsius until the user turns this off.
        return getBoolean(context, PREFERENCE_SHOW_TEMPERATURE_IN_CELCIUS, true);
    }

    public static void saveNotificationsStyle(Context context, int layoutNumber) {
        saveInt(context, PREFERENCE_NOTIFIACTION_STYLE, layoutNumber);
    }

    /**
     * The default comes from the caller, so until a style is saved, different callers may fall
     * back to different styles.
     */
    public static int getNotificationsStyle(Context context, int defaultValue) {
        return getInt(context, PREFERENCE_NOTIFIACTION_STYLE, defaultValue);
    }

    public static void setPreferenceQuickReplyStatus(Context context, boolean enable) {
        saveBoolean(context, PREFERENCE_QUICK_REPLY, enable);
    }

    public static boolean getPreferenceQuickReplyStatus(Context context) {
        // Missing key reads as false, so quick reply stays off until enabled;
        // PREFERENCE_QUICK_REPLY_SMS has no accessor in this class and is used through its public
        // constant.
        return getBoolean(context, PREFERENCE_QUICK_REPLY);
    }
}
