package com.zalrebex.project.core.managers

import android.os.Build

object DeviceManager {
    /** The device model and its Android version, e.g. "Maker Model, Android 15 (SDK 35)". */
    @JvmStatic
    fun getModelSDKString(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
}
