package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.io.IOException

/** The app's calls to its server; each waits for the answer, so none runs on the main thread. */
class ZangiHTTPServices private constructor() {

    /** The server's address: the configuration's setting, else the engine's built-in one. */
    val serverUrl: String
        get() = ZangiConfigurationService.getInstance().getString(SERVER_KEY, null)
            ?: ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)

    /** Whether the user is told when contacts join. */
    @Throws(IOException::class)
    fun setJoinSettings(isOn: Boolean) {
        HTTPServices.api.joinSettings(AppUserManager.userNumber, isOn).execute()
    }

    /** The token that opens the user's virtual-number page. */
    val virtualNumberToken: String?
        @Throws(IOException::class)
        get() = HTTPServices.api.virtualNumberToken(AppUserManager.userNumber).execute().body()?.body

    val balance: ServiceResult<ZangiUserBalance>?
        @Throws(IOException::class)
        get() = HTTPServices.api.balance(AppUserManager.userNumber).execute().body()

    companion object {
        const val SERVER_KEY = "RTMP_HOST_v330.com.beint.zangi.core.c.b"
        private val instance = ZangiHTTPServices()

        @JvmStatic
        fun getInstance(): ZangiHTTPServices = instance
    }
}
