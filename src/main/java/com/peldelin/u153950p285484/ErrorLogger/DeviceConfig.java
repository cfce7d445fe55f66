package com.peldelin.u153950p285484.ErrorLogger;

import android.os.Build;

/**
 * Describes the device an error happened on.
 */
public class DeviceConfig {

    /**
     * Gives one line shaped as "MANUFACTURER MODEL (BRAND DEVICE, HARDWARE)".
     */
    public static String get() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BRAND + " " + Build.DEVICE + ", " + Build.HARDWARE + ")";
    }
}
