package com.zalrebex.project.screens.settings.more.settings

import java.io.Serializable

/** A joined service as the services screen caches and shows it. */
class ServiceObject : Serializable {
    var serviceId: String? = null
    var description: String? = null
    var name: String? = null
    var nickname: String? = null
}
