/*
 * Collects the device's maker, brand, model and OS release once, on the first getInstance call,
 * into a map with underscore-prefixed keys that callers read as a whole.
 */
package com.pdragon.common.newstatistic;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's maker, brand, model and OS version.
 */
public class DeviceInfoCollector {

    private static DeviceInfoCollector instance;

    private final Map<String, Object> deviceInfo = new HashMap<String, Object>();

    private DeviceInfoCollector() {
        deviceInfo.put("_mfr", Build.MANUFACTURER);
        deviceInfo.put("_brand", Build.BRAND);
        deviceInfo.put("_dev_model", Build.MODEL);
        deviceInfo.put("_os_ver", Build.VERSION.RELEASE);
    }

    /**
     * The context is not read: the values come from Build, which does not change while the process
     * runs.
     */
    public static synchronized DeviceInfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoCollector();
        }
        return instance;
    }

    public Map<String, Object> getDeviceInfo() {
        return deviceInfo;
    }
}
