/*
 * Builds Retrofit calls from the user's number and hands each one to send, which enqueues it so
 * the request runs asynchronously. When the caller gives no callback, send supplies one that
 * ignores answers and only logs failures. The companion's factory builds a file message only when
 * the path names an existing regular file.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/** Sends the user's messages and status to the server; a given callback gets the answer. */
class ZangiMessagingService {

    /**
     * Reports the quick-chat setting, false when it was never set. No callback is passed, so only
     * a failure is logged.
     */
    fun sendUserStatus() =
        send(HTTPServices.api.userStatus(AppUserManager.userNumber, SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false)), null)

    fun sendContact(to: String?, contactNumber: String?, email: String?, displayName: String?, isGroup: Boolean,
                    callback: Callback<ServiceResult<Any>>?) =
        send(HTTPServices.api.sendContact(AppUserManager.userNumber, to, contactNumber, email, displayName, isGroup), callback)

    fun sendDocumentFile(message: ZangiMessage, callback: Callback<ServiceResult<Any>>?) {
        // The whole file goes up as an octet-stream body, and OkHttp reads the file only when the
        // request body is written.
        val file = RequestBody.create(MediaType.parse("application/octet-stream"), File(message.filePath))
        send(HTTPServices.api.sendDocument(AppUserManager.userNumber, message.to, message.isGroup, message.fileName, message.text, file), callback)
    }

    private fun send(call: Call<ServiceResult<Any>>, callback: Callback<ServiceResult<Any>>?) {
        call.enqueue(callback ?: object : Callback<ServiceResult<Any>> {
            // Any HTTP answer, including an error status, lands here and is dropped. Only
            // transport failures reach onFailure.
            override fun onResponse(call: Call<ServiceResult<Any>>, response: Response<ServiceResult<Any>>) {}

            override fun onFailure(call: Call<ServiceResult<Any>>, t: Throwable) {
                Log.e(TAG, "not sent", t)
            }
        })
    }

    companion object {
        private val TAG = ZangiMessagingService::class.java.simpleName

        /** A message that sends the file at filePath; null when there is no such file. */
        @JvmStatic
        fun generateAmazonLogMessage(filePath: String, fileName: String, to: String, isGroup: Boolean, text: String): ZangiMessage? =
            if (File(filePath).isFile) ZangiMessage(filePath, fileName, to, isGroup, text) else null
    }
}
