package com.zalrebex.project.core.FileWorker

import java.util.concurrent.CopyOnWriteArrayList

internal const val TAG = "FileWorker"

/** What a transfer is for (a profile's picture, a message's file): one worker per user.id. */
class FileWorkerUser(val id: String)

class FileWorkerOption(var onlyForPrepare: Boolean = false, var onlySave: Boolean = false, var startPart: Int = 0) {
    companion object {
        const val maxWorkersCount = 3
        /** Idle time (ms) after which the manager stops its service and its stale transfers. */
        const val timerTimeOut = 30000
    }
}

enum class FileWorkerState { none, progress, cancel, faild }

enum class FileWorkerError { none, encrypt, close }

enum class MessageTransferStatus { transferCancel, transferFaildByEncryption, transferFailed }

/** Progress of a transfer, in percent of its parts, to every listener. */
class FileWorkerEvent {
    private val listeners = CopyOnWriteArrayList<(Int) -> Unit>()

    fun addProgress(listener: (Int) -> Unit) {
        listeners.add(listener)
    }

    fun progress(percent: Int) = listeners.forEach { it(percent) }
}

/** A file transfer in parts, run by ZFileWorkerManager. */
abstract class FileWorker(val user: FileWorkerUser, val option: FileWorkerOption) {
    /** The manager's key for this worker: its user's id. */
    val id: String = user.id
    @Volatile var state = FileWorkerState.none
    var error = FileWorkerError.none
        private set
    val event = FileWorkerEvent()
    var isPrepared = false
        protected set
    /** The part this request asks for; -1 (with count 0 before prepare) asks for the whole file. */
    var partNumberForDownload = -1
    var count = 0
        protected set

    abstract fun prepare()
    abstract fun start()
    /** Stops moving data; the manager calls it when the worker is done, whichever way. */
    abstract fun onCancel()
    abstract fun makePartsToReadyForDownload()
    abstract fun makePartToReadyForDownload(part: Int)
    abstract fun removeAllParts()

    fun restart() {
        if (state == FileWorkerState.faild) state = FileWorkerState.none
        start()
    }

    fun cancel() {
        state = FileWorkerState.cancel
        ZFileWorkerManager.fileWorkerCompleted(user.id)
    }

    fun faild(error: FileWorkerError) {
        this.error = error
        state = FileWorkerState.faild
        onCancel()
    }
}
