/*
 * Observers sit in a copy-on-write list, so a callback may add or remove observers during a post.
 * Removal drops all of an owner's registrations, matched by identity.
 */
package com.zalrebex.project.core.utils

import java.util.concurrent.CopyOnWriteArrayList

/** In-process notifications: observers are called on the thread that posts. */
object NotificationCenter {

    enum class NotificationType {
        UPDATE_PREMIUM,
        FILE_DOWNLOAD_UPLOAD_FOREGROUND_SERVICE
    }

    private class Observer(val owner: Any, val type: NotificationType, val callback: (Any?) -> Unit)

    private val observers = CopyOnWriteArrayList<Observer>()

    fun addObserver(owner: Any, type: NotificationType, callback: (Any?) -> Unit) {
        observers.add(Observer(owner, type, callback))
    }

    fun removeObserver(owner: Any) {
        observers.removeAll { it.owner === owner }
    }

    fun postNotificationName(type: NotificationType, value: Any?) {
        observers.filter { it.type == type }.forEach { it.callback(value) }
    }
}
