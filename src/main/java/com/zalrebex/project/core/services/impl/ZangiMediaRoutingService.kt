package com.zalrebex.project.core.services.impl

import android.telephony.TelephonyManager
import com.zalrebex.project.core.managers.SystemServiceManager

/** Phone calls from the telephony state; app calls from a stand-in for the voice engine (not in this build). */
class ZangiMediaRoutingService {

    /** A phone (GSM) call is ringing or going on. */
    fun isInGSMCall(): Boolean {
        return try {
            SystemServiceManager.telephonyManager?.callState?.let { it != TelephonyManager.CALL_STATE_IDLE } ?: false
        } catch (e: SecurityException) {
            false
        }
    }

    /** Stand-in: the voice engine that places app calls is not part of this build, so no app call is ever going on. */
    fun isInCall(): Boolean = false
}
