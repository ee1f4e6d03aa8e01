/*
 * Classifies the active network by its transport.
 */
package com.zalrebex.project.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalrebex.project.MainApplication

object NetUtils {

    /** The kinds of network; value is what ProjectWrapper.onNetChange takes. */
    enum class NetworkType(val value: Int) {
        NONE(0),
        WIFI(1),
        MOBILE(2),
        OTHER(3)
    }

    fun getNetworkType(): NetworkType {
        val manager = MainApplication.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // NONE when there is no active network or its capabilities are unavailable.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return NetworkType.NONE
        // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular counts as WIFI.
        // Anything else, such as Ethernet, is OTHER.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            else -> NetworkType.OTHER
        }
    }
}
