/*
 * Uploads today's log file. It copies the log to a temporary file, builds a document message for
 * the copy and sends it through the messaging service with a Retrofit callback. The log view's
 * progress indicator is switched on before sending and off in done, which both callbacks reach.
 * Success and failure then each get their own signal.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.BaseScreen
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException

object LogManager {

    /**
     * Sends a copy of today's log to the server (a document with no receiver). The
     * "log_upload_intent_filter" broadcast tells the More tab it arrived; a failure shows the
     * server error.
     */
    fun sendLogs(context: Context, logView: ILogView) {
        val appContext = context.applicationContext
        // The upload reads this copy, not the live log file.
        val copy = File(Log.getTodayLogName("tmp"))
        try {
            ZangiFileUtils.copyFile(File(Log.getTodayLogName()), copy)
        } catch (e: IOException) {
            BaseScreen.showCustomToast(appContext, R.string.not_connected_server_error)
            return
        }
        // A null message ends the call silently: no toast is shown and the progress indicator is
        // never turned on.
        val message = ZangiMessagingService.generateAmazonLogMessage(copy.absolutePath, copy.name, "", false, "") ?: return
        logView.showLogProgress(true)
        ZangiEngine.getInstance().messagingService.sendDocumentFile(message, object : Callback<ServiceResult<Any>> {
            // Success requires a body whose isOk is true. An HTTP error with no body counts as a
            // failure.
            override fun onResponse(call: Call<ServiceResult<Any>>, response: Response<ServiceResult<Any>>) =
                done(appContext, logView, response.body()?.isOk == true)

            override fun onFailure(call: Call<ServiceResult<Any>>, t: Throwable) = done(appContext, logView, false)
        })
    }

    private fun done(context: Context, logView: ILogView, isOk: Boolean) {
        logView.showLogProgress(false)
        if (isOk) {
            // setPackage limits the broadcast to receivers in this app.
            context.sendBroadcast(Intent("log_upload_intent_filter").setPackage(context.packageName))
        } else {
            BaseScreen.showCustomToast(context, R.string.not_connected_server_error)
        }
    }
}
