package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.utils.AppUserManager

/**
 * Stand-in for the signalling engine, which is not part of this build: the app counts as
 * registered with it whenever a user is registered.
 */
class ZangiSignalingService {
    val isRegistered: Boolean
        get() = AppUserManager.isRegistered
}
