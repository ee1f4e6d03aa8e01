/*
 * Works out the notification status text on the thread that runs it, then posts the text to the
 * main looper to update the preview layout.
 */
package com.zalrebex.project.screens.contacts

import android.os.Handler
import android.os.Looper

internal class NotificationPreviewLoader(private val fragment: ContactInfoFragmentView) : Runnable {
    override fun run() {
        val description = fragment.checkNotificationIsOn()
        // Views may only be changed on the main thread.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                fragment.notificationPreviewLayout?.setDescription(description)
            }
        })
    }
}
