package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

/** The app's calls to its server. */
class ZangiHTTPServices private constructor() {

    /** The server's address: the configuration's setting, else the engine's built-in one. */
    val serverUrl: String
        get() = ZangiConfigurationService.getInstance().getString(SERVER_KEY, null)
            ?: ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)

    companion object {
        const val SERVER_KEY = "RTMP_HOST_v330.com.beint.zangi.core.c.b"
        private val instance = ZangiHTTPServices()

        @JvmStatic
        fun getInstance(): ZangiHTTPServices = instance
    }
}
