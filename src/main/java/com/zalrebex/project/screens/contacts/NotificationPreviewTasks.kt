package com.zalrebex.project.screens.contacts

import com.zalrebex.project.managers.NotificationManager
import java.lang.ref.WeakReference

/**
 * Stores one message-preview setting (on, off, or null for the default) for every number. It keeps
 * the listener, which holds the manager, so the weakly referenced manager lasts while it runs.
 */
open class NotificationPreviewTask(private val numbers: List<String>, private val listener: NotificationDialogItemClickListener,
                                   private val manager: WeakReference<NotificationManager>, private val isOn: Boolean?) : Runnable {
    override fun run() {
        for (number in numbers) {
            manager.get()?.setPreviewStatus(number, isOn)
        }
    }
}

class NotificationPreviewOnTask(numbers: List<String>, listener: NotificationDialogItemClickListener, manager: WeakReference<NotificationManager>) :
    NotificationPreviewTask(numbers, listener, manager, true)

class NotificationPreviewOffTask(numbers: List<String>, listener: NotificationDialogItemClickListener, manager: WeakReference<NotificationManager>) :
    NotificationPreviewTask(numbers, listener, manager, false)

class NotificationPreviewDefaultTask(numbers: List<String>, listener: NotificationDialogItemClickListener, manager: WeakReference<NotificationManager>) :
    NotificationPreviewTask(numbers, listener, manager, null)
