package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object LogManager {
    private val TAG = LogManager::class.java.simpleName

    /**
     * Uploads today's log to the server, under the user's number. When it is there, the
     * "log_upload_intent_filter" broadcast tells the More tab; a failure shows the server error.
     */
    fun sendLogs(context: Context, logView: ILogView) {
        val appContext = context.applicationContext
        logView.showLogProgress(true)
        asyncThread {
            val isOk = try {
                upload(File(Log.getTodayLogName()))
            } catch (e: IOException) {
                Log.e(TAG, "log upload failed", e)
                false
            }
            mainThread {
                logView.showLogProgress(false)
                if (isOk) {
                    appContext.sendBroadcast(Intent("log_upload_intent_filter").setPackage(appContext.packageName))
                } else {
                    BaseScreen.showCustomToast(appContext, R.string.not_connected_server_error)
                }
            }
        }
    }

    private fun upload(file: File): Boolean {
        val url = URL(ZangiHTTPServices.getInstance().serverUrl + "/logs/" + AppUserManager.userNumber + "/" + file.name)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            return connection.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            connection.disconnect()
        }
    }
}
