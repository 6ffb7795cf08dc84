package com.pdragon.common;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Activity-side helpers that the statistics module reads its settings through.
 */
public class BaseActivityHelper {

    /**
     * The remote-config service is not part of this project: online parameters are read from the
     * app's preferences, "" when unset.
     */
    public static String getOnlineConfigParams(String key) {
        return UserApp.curApp().getSharePrefParamValue(key, "");
    }

    /**
     * No OAID service here.
     */
    public static String getOAID() {
        return null;
    }

    /**
     * The version name recorded on the first call.
     */
    public static String getInstallVersion(Context context) {
        String version = UserApp.curApp().getSharePrefParamValue("installVersion", "");
        // Empty means nothing was recorded yet. The first call's version name is stored, and every
        // later call returns it, even after an update.
        if (version.isEmpty()) {
            version = UserApp.getVersionName(context);
            UserApp.curApp().setSharePrefParamValue("installVersion", version);
        }
        return version;
    }

    public static String getAdzConfigAppId() {
        return UserApp.getMetaData(UserApp.curApp(), "ADZ_APP_ID");
    }

    /**
     * Whole days since the first install.
     */
    public static int getLauncherDays(Context context) {
        // The division truncates: 47 hours since install gives 1. A clock set before the install
        // time gives a negative count.
        return (int) ((System.currentTimeMillis() - UserApp.getFirstInstallTime()) / DateUtils.DAY_IN_MILLIS);
    }
}
