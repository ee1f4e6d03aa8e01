package com.zalrebex.project.core.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalrebex.project.core.model.http.VirtualNetwork

/** The user's virtual network; nothing in this build puts the user in one. */
object VirtualNetworkManager {
    private val data = MutableLiveData<VirtualNetwork?>()

    fun getVirtualNetworkData(): LiveData<VirtualNetwork?> = data
}
