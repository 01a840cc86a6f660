/*
 * Reads the device's ANDROID_ID string from the system's secure settings.
 */
package com.mobile.wmail.util

import android.content.Context
import android.provider.Settings

object DeviceUtil {
    /**
     * 设备号: ANDROID_ID
     */
    fun getDeviceID(context: Context?): String =
            Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
}
