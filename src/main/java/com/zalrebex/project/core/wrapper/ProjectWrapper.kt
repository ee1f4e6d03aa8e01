package com.zalrebex.project.core.wrapper

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Log

/**
 * Stand-in for the wrapper of the app's native engine, which is not part of this build: it answers
 * the built-in addresses and takes the network changes the engine would act on.
 */
object ProjectWrapper {
    private val TAG = ProjectWrapper::class.java.simpleName

    @JvmStatic
    fun getUrlByType(type: Int): String = when (UrlConfigType.values()[type]) {
        UrlConfigType.SERVER -> "http://localhost:8085"
        UrlConfigType.APPLICATION_LINK -> "http://localhost:8085/app"
        UrlConfigType.ENGINE_VERSION -> "1.0"
        UrlConfigType.DEVELOPER_EMAIL -> "developer@localhost"
    }

    @JvmStatic
    fun onNetChange(networkType: Int) {
        Log.i(TAG, "network type $networkType")
    }
}
