/*
 * Runs as a foreground service with an ongoing notification while files are transferred. isStarted
 * tracks whether an instance is running. onCreate sets it and subscribes to the stop notification;
 * either that notification or onDestroy clears it.
 */
package com.zalrebex.project.core.FileWorker

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.utils.NotificationCenter
import java.util.concurrent.atomic.AtomicBoolean

/** Keeps the app in the foreground while ZFileWorkerManager moves files; the manager stops it by notification. */
class FileDownloadUploadService : Service() {

    override fun onCreate() {
        super.onCreate()
        // If no file-worker channel is returned, the builder gets an empty channel id.
        val notification = NotificationCompat.Builder(this, SystemServiceManager.fileWorkerChannel()?.id ?: "")
            .setSmallIcon(R.drawable.menu_data_storage)
            .setContentTitle(getString(R.string.file_transfers))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        isStarted.set(true)
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOAD_UPLOAD_FOREGROUND_SERVICE) {
            // The observer removes itself before stopping, so a repeated notification does nothing
            // further.
            NotificationCenter.removeObserver(this)
            isStarted.set(false)
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the observer here covers a stop that did not come through the notification.
        NotificationCenter.removeObserver(this)
        isStarted.set(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1990
        val isStarted = AtomicBoolean(false)
    }
}
