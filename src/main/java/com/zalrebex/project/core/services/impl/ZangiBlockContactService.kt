package com.zalrebex.project.core.services.impl

import com.google.gson.JsonParser
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The numbers the user blocked, in E.164 form without the plus: changed on the server and kept
 * locally. The calls wait for the server, so they run off the main thread.
 */
class ZangiBlockContactService {

    class ZangiBlockNumber(val blockedNumber: String)

    val allBlockNumbers: List<ZangiBlockNumber>
        get() = blocked.map { ZangiBlockNumber(it) }

    private val blocked: MutableSet<String>
        get() = ZangiEngine.getInstance().configurationService.getString(BLOCKED_KEY, "")!!
            .split(",").filter { it.isNotEmpty() }.toMutableSet()

    /** The numbers are already in E.164 form, so zipCode is not needed. */
    fun blockContactNumber(numbers: List<String?>, zipCode: String?) = change("block", numbers)

    fun unBlockContactNumber(numbers: List<String?>, zipCode: String?) = change("unblock", numbers)

    /** Whether the server took the change (false when it cannot be reached); only then is it kept locally. */
    private fun change(action: String, numbers: List<String?>): Boolean {
        val list = numbers.filterNotNull()
        if (list.isEmpty()) {
            return true
        }
        val url = URL(ZangiHTTPServices.getInstance().serverUrl + "/" + action + "?number=" + encode(AppUserManager.userNumber) +
                "&numbers=" + encode(list.joinToString(",")))
        val connection = url.openConnection() as HttpURLConnection
        val isOk = try {
            connection.requestMethod = "POST"
            InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it).asJsonObject["isOk"].asBoolean }
        } catch (e: IOException) {
            Log.e(TAG, "$action not sent", e)
            false
        } finally {
            connection.disconnect()
        }
        if (isOk) {
            val set = blocked
            if (action == "block") set.addAll(list) else set.removeAll(list.toSet())
            ZangiEngine.getInstance().configurationService.putString(BLOCKED_KEY, set.joinToString(","), true)
        }
        return isOk
    }

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    companion object {
        private val TAG = ZangiBlockContactService::class.java.simpleName
        private const val BLOCKED_KEY = "com.zalrebex.project.BLOCKED_NUMBERS"
    }
}
