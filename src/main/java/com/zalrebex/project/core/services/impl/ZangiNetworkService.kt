/*
 * Answers the network-service interface's online check with SystemServiceManager's connectivity
 * state.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.IZangiNetworkService

class ZangiNetworkService : IZangiNetworkService {
    override fun isOnline(): Boolean = SystemServiceManager.isNetworkConnected()
}
