/*
 * Holds one process-wide switch, off until setLogEnabled(true), that gates the statistics agents'
 * debug output; while it is off, messages are dropped.
 */
package com.pdragon.common.newstatistic.utils;

import android.util.Log;

/**
 * The log switch of the statistics agents.
 */
public class LogUtils {

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void d(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }
}
