package com.zalrebex.project.managers

import com.zalrebex.project.ZangiEngine

/** Message previews: the global setting and each number's own (on, off, or null to follow the global one). */
class NotificationManager {

    fun getDefaultNotificationStatus(key: String) = ZangiEngine.getInstance().storageService.getBooleanSetting(key, true)

    fun getPreviewStatus(number: String): Boolean? =
        ZangiEngine.getInstance().configurationService.getString(PREVIEW_KEY + number, null)?.toBoolean()

    fun setPreviewStatus(number: String, isOn: Boolean?) {
        ZangiEngine.getInstance().configurationService.putString(PREVIEW_KEY + number, isOn?.toString(), true)
    }

    companion object {
        private const val PREVIEW_KEY = "com.zalrebex.project.SHOW_PREVIEW."
    }
}
