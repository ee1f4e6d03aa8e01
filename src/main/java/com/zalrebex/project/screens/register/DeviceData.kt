/*
 * Gathers device and app details for registration into mutable fields, which stay null until
 * initData fills them. The device token is read from configuration. If none is stored, a random
 * UUID is created and saved, so later calls reuse it. The other values come from Build, the
 * configuration services and the caller's language, which is URL-encoded as UTF-8.
 */
package com.zalrebex.project.screens.register

import android.os.Build
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.screens.BaseScreen
import java.net.URLEncoder
import java.util.UUID

class DeviceData {
    var regionCode: String? = null
    var countryName: String? = null
    var countryCode: String? = null
    var deviceToken: String? = null
    var deviceName: String? = null
    var osVersion: String? = null
    var platformVersion: String? = null
    var appVersion: String? = null
    var engineVersion: String? = null
    /**
     * Starts as "2", and initData assigns the same value again.
     */
    var platform: String = "2"
    var pushToken: String? = null
    var language: String? = null

    fun initData(currentLanguage: String) {
        deviceToken = BaseScreen.getConfigurationService().getString(
            "PHONE_UDID.com.beint.zangi.core.c.b",
            null
        )

        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString()
            BaseScreen.getConfigurationService().putString(
                "PHONE_UDID.com.beint.zangi.core.c.b",
                deviceToken,
                true
            )
        }

        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        platformVersion = Build.VERSION.RELEASE
        appVersion = "1.1.4"
        engineVersion =
            ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        platform = "2"

        osVersion = DeviceManager.getModelSDKString()

        // Becomes an empty string when no push registration ID is stored.
        pushToken = ZangiEngine.getInstance().configurationService.getString(
            ZangiConfigurationEntry.PROPERTY_REG_ID,
            ""
        )
        language = URLEncoder.encode(currentLanguage, "UTF-8")
    }
}
