/*
 * Starts the statistics module when the process creates the application, then answers the values
 * that module reports: manifest meta-data, package version and install time, device ids, locale
 * and time zone, and strings kept in the private preferences file "UserApp". The static getters
 * that read app only work after onCreate has stored the instance; before that they fail on a null
 * reference. Absent meta-data and refused phone permissions come back as "", while a failed lookup
 * of the app's own package info throws.
 */
package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tallara.common.statistic.NDStatisticHelper;
import com.tallara.common.statistic.OnLineTimeHelper;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The app's start, named in the manifest: it starts the statistics module and answers the app,
 * device and settings values that the module reports.
 */
public class UserApp extends Application {

    private static UserApp app;

    public static UserApp curApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the next two lines, which start code that can reach the static
        // getters, and those getters dereference app.
        app = this;
        NDStatisticHelper.init(this);
        new OnLineTimeHelper().start(this);
    }

    /**
     * A manifest {@code <meta-data>} value of the application as text, or "" when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A meta-data value in the Bundle can be a number or boolean as well as text, and
            // toString turns each into text, so 123 comes back as "123"; an app with no meta-data
            // bundle yields "", as a missing key does.
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getUmengAppKey() {
        return getMetaData(this, "UMENG_APPKEY");
    }

    public String getUmengChannel() {
        return getMetaData(this, "UMENG_CHANNEL");
    }

    public static String getAppChannelStatic() {
        return getMetaData(app, "APP_CHANNEL");
    }

    public static boolean isShowLog() {
        // Logging follows the debuggable flag of the installed app, so a debug build logs and a
        // release build stays silent.
        return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void LogD(String tag, String msg) {
        if (isShowLog()) {
            Log.d(tag, msg);
        }
    }

    /**
     * Flag 0 asks for no extra sections; the lookup is of the app's own package, so the checked
     * exception is rethrown unchecked instead of being passed to every caller.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getFirstInstallTime() {
        return getPackageInfo(app).firstInstallTime;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getAppPkgName(Context context) {
        return context.getPackageName();
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Returns "" when the Wi-Fi service or its connection info is absent, and otherwise
        // whatever the system reports.
        return info == null ? "" : info.getMacAddress();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getIMEI() {
        // Without the phone-state permission the manager throws SecurityException, and the id
        // comes back as "".
        try {
            return ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getIMSI() {
        try {
            return ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getCpuId() {
        return Build.SERIAL;
    }

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static String getDeviceId(boolean unUsed) {
        // The first call finds "" here, makes a random UUID and stores it, so later calls and
        // later starts return the same id until the app's data is cleared; the argument is not
        // read.
        String deviceId = app.getSharePrefParamValue("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            app.setSharePrefParamValue("deviceId", deviceId);
        }
        return deviceId;
    }

    // The attribution SDK is not part of this project: its values are read from the preferences.
    public static String getAppsflyerId() {
        return app.getSharePrefParamValue("afid", "");
    }

    public static String getAppsflyerMedia() {
        return app.getSharePrefParamValue("afsource", "");
    }

    public static String getAppsflyerCamp() {
        return app.getSharePrefParamValue("afcampaign", "");
    }

    private static Locale getLocale(Context context) {
        // Takes the first locale of the configuration's list, the user's top choice; for English
        // (US) the language is "en" and the country "US".
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getOsLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getOsCountryCode(Context context) {
        return getLocale(context).getCountry();
    }

    /**
     * The system's UTC offset in hours, such as "+8.0".
     */
    public static String getOsTimeZone(Context context) {
        // The offset is taken for the current instant, so daylight saving is included; dividing
        // the milliseconds by 3,600,000 gives hours, so 28,800,000 prints "+8.0" and -12,600,000
        // prints "-3.5", and Locale.US keeps the decimal sign a dot.
        return String.format(Locale.US, "%+.1f",
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0);
    }

    private SharedPreferences getSharePref() {
        // Each call opens the same private file by name, and the system hands back one shared
        // instance per name, so reads see earlier writes.
        return getSharedPreferences("UserApp", Context.MODE_PRIVATE);
    }

    public String getSharePrefParamValue(String key, String defaultValue) {
        return getSharePref().getString(key, defaultValue);
    }

    public void setSharePrefParamValue(String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get right after returns the new value.
        getSharePref().edit().putString(key, value).apply();
    }
}
