package com.zalrebex.project.core.utils

import com.zalrebex.project.ZangiEngine

/** The settings store, as the notification code reads and writes it. */
object SoundVibrateHelperUtils {

    @JvmStatic
    fun getSettings(key: String, defaultValue: Boolean): Boolean =
        ZangiEngine.getInstance().storageService.getBooleanSetting(key, defaultValue)

    @JvmStatic
    fun setSettings(key: String, value: String) = ZangiEngine.getInstance().storageService.setSettings(key, value)
}
