package com.zalrebex.project.core.services.impl

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import java.io.IOException

/**
 * The numbers the user blocked, in E.164 form without the plus: changed on the server and kept
 * locally. The calls wait for the server, so they run off the main thread.
 */
class ZangiBlockContactService {

    class ZangiBlockNumber(val blockedNumber: String)

    val allBlockNumbers: List<ZangiBlockNumber>
        get() = blocked.map { ZangiBlockNumber(it) }

    private val blocked: MutableSet<String>
        get() = ZangiEngine.getInstance().configurationService.getStringSet(BLOCKED_KEY)

    /** The numbers are already in E.164 form, so zipCode is not needed. */
    fun blockContactNumber(numbers: List<String?>, zipCode: String?) = change("block", numbers)

    fun unBlockContactNumber(numbers: List<String?>, zipCode: String?) = change("unblock", numbers)

    /** Whether the server took the change (false when it cannot be reached); only then is it kept locally. */
    private fun change(action: String, numbers: List<String?>): Boolean {
        val list = numbers.filterNotNull()
        if (list.isEmpty()) {
            return true
        }
        val isOk = try {
            HTTPServices.api.changeBlocked(action, AppUserManager.userNumber, list.joinToString(",")).execute().body()?.isOk == true
        } catch (e: IOException) {
            Log.e(TAG, "$action not sent", e)
            false
        }
        if (isOk) {
            val set = blocked
            if (action == "block") set.addAll(list) else set.removeAll(list.toSet())
            ZangiEngine.getInstance().configurationService.putStringSet(BLOCKED_KEY, set, true)
        }
        return isOk
    }

    companion object {
        private val TAG = ZangiBlockContactService::class.java.simpleName
        private const val BLOCKED_KEY = "com.zalrebex.project.BLOCKED_NUMBERS"
    }
}
