/*
 * Tracks file transfer workers in two maps keyed by user id: active workers that run, and pending
 * ones that wait for a free slot or are only prepared or saved. startFileWorker routes each
 * request. A worker already known for that user is restarted or refreshed, and a new one is
 * prepared, queued or started depending on its options, the slot limit and the transfer lock.
 * Whenever an active worker finishes or is removed, startFromPendingWorkers promotes at most one
 * eligible pending worker. A shared Timer watches activityTime, and once that goes stale it stops
 * the foreground service and cancels or fails the remaining prepared workers.
 */
package com.zalrebex.project.core.FileWorker

import android.content.Intent
import android.os.Build

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.Categories.count
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

object ZFileWorkerManager {

    private val workers: ConcurrentHashMap<String, FileWorker> = ConcurrentHashMap()
    private val pendingWorkers: ConcurrentHashMap<String, FileWorker> = ConcurrentHashMap()

    private var timer: Timer? = null
    /**
     * Guards creating and cancelling timer, so the main-thread creator and the timer thread never
     * both replace it.
     */
    private var timerSyncObj = Any()
    private var _lockAllTransfers: Boolean = false
    /**
     * Milliseconds of the last activity, written by refreashTimer and compared in isTimeOut
     * against FileWorkerOption.timerTimeOut.
     */
    private var activityTime: Long = 0

    /**
     * startFileWorker takes no lock itself; this wrapper serialises whole requests on the object
     * monitor.
     */
    fun startFileWorkerSync(worker: FileWorker) {
        synchronized(this) {
            startFileWorker(worker)
        }
    }

    fun startFileWorker(worker: FileWorker) {
        Log.i(TAG, "ZFileWorkerManager startFileWorker")
        // The service is started only for workers that actually transfer, not for prepare-only or
        // save-only requests.
        if (!worker.option.onlyForPrepare && !worker.option.onlySave) {
            startService()
        }
        refreashTimer()
        // The active map is checked before the pending one; fWorker is reassigned inside run, so
        // the null check below is true only when neither map holds this user id.
        var fWorker: FileWorker? = workers[worker.user.id]
        fWorker?.let {
            restartWorker(it, worker)
        } ?: run {
            fWorker = pendingWorkers[worker.user.id]
            fWorker?.let {
                restartPendingWorker(it, worker)
            }
        }
        if (fWorker == null) {
            startNewWorker(worker)
        }
    }

    /**
     * The progress hook keeps activityTime fresh, so the timer does not expire during a live
     * transfer. The start call goes to the entry stored in workers under worker.id, and when none
     * is stored there only the hook is added.
     */
    private fun startWorker(worker: FileWorker) {
        val activeWorker = workers[worker.id]
        worker.event?.let {
            it.addProgress { refreashTimer() }
        }
        activeWorker?.start()
    }

    /**
     * Prepare-only and save-only requests are checked before the slot limit, so they always land
     * in pendingWorkers. If the limit were 2 with two active workers, a third normal worker would
     * wait in pendingWorkers.
     */
    private fun startNewWorker(worker: FileWorker) {
        if (worker.option.onlyForPrepare) {
            Log.i(TAG, "prepareNewWorker -> id = ${worker.id}")
            prepareNewWorker(worker)
            return
        }

        if (worker.option.onlySave) {
            Log.i(TAG, "prepareSpoildWorker -> id = ${worker.id}")
            prepareSpoildWorker(worker)
            return
        }


        if (workers.count >= FileWorkerOption.maxWorkersCount) {
            Log.i(TAG, "add to pendings worker -> id = ${worker.id}")
            pendingWorkers[worker.user.id] = worker
            return
        }

        if (lockAllTransfers) {
            Log.i(TAG, "add to pendings worker -> id = ${worker.id}")
            pendingWorkers[worker.user.id] = worker
            Log.i(TAG, "startNewWorker -> transfer is lock return")
            return
        }

        Log.i(TAG, "startWorker -> id = ${worker.id}")
        // A worker in the faild state is still prepared, but it never takes a slot in workers, so
        // startWorker does not start it.
        if (worker.state != FileWorkerState.faild) {
            workers[worker.user.id] = worker
        }
        worker.prepare()
        startWorker(worker)
    }

    /**
     * The new request only supplies startPart and its part number; the existing worker object
     * keeps running and the new one is dropped.
     */
    private fun restartWorker(fileWorker: FileWorker, newWorker: FileWorker) {
        Log.i(TAG, "restartWorker -> id = ${newWorker.id}")
        makePartsReadyForWork(fileWorker, newWorker)
        fileWorker.option.startPart = newWorker.option.startPart
        if (!fileWorker.isPrepared) {
            fileWorker.prepare()
        }
        fileWorker.restart()
    }

    private fun makePartsReadyForWork(fileWorker: FileWorker, newWorker: FileWorker) {
        // When the requested part is the last one, every part is made ready. With count 5, part 4
        // readies all parts and part 2 readies only part 2. With count 0 and part -1, nothing is
        // changed.
        if (newWorker.partNumberForDownload == newWorker.count - 1) {
            if (newWorker.partNumberForDownload != -1) {
                Log.i(TAG, "make all parts ready id = ${fileWorker.id}")
                fileWorker.makePartsToReadyForDownload()
            }
        } else {
            fileWorker.makePartToReadyForDownload(newWorker.partNumberForDownload)
        }
    }

    /**
     * A later request that is not save-only clears both flags so the pending worker becomes
     * eligible. startFromPendingWorkers then starts the first eligible entry it iterates, which
     * need not be this one.
     */
    private fun restartPendingWorker(fileWorker: FileWorker, newWorker: FileWorker) {
        Log.i(TAG, "restartPendingWorker -> id = ${newWorker.id}")
        makePartsReadyForWork(fileWorker, newWorker)
        fileWorker.option.startPart = newWorker.option.startPart
        if (!newWorker.option.onlySave) {
            Log.i(TAG, "startFromPendingWorkers -> id = ${newWorker.id}")
            fileWorker.option.onlySave = false
            fileWorker.option.onlyForPrepare = false
            startFromPendingWorkers()
        }
    }

    /**
     * The worker is passed as both arguments, so its own part number picks which parts become
     * ready.
     */
    private fun prepareSpoildWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        worker.prepare()
        makePartsReadyForWork(worker, worker)
    }

    /**
     * The counts include this worker, since it was just added. With a limit of 3 and two pending
     * before, pending reaches 3, so it stays queued unprepared. A worker that prepare leaves
     * unprepared is dropped again.
     */
    private fun prepareNewWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        if (workers.count < FileWorkerOption.maxWorkersCount && pendingWorkers.count < FileWorkerOption.maxWorkersCount) {
            worker.prepare()
            if (!worker.isPrepared) {
                pendingWorkers.remove(worker.user.id)
            }
        }
    }

    /**
     * Pending entries win when a user id is in both maps.
     */
    fun getWorker(id: String): FileWorker? {
        return pendingWorkers[id] ?: workers[id]
    }

    /**
     * Only freeing an active slot promotes a pending worker; removing a pending one does not.
     */
    fun removeFileWorker(id: String) {
        var removed: FileWorker? = workers[id]
        if (removed != null) {
            removed.faild(FileWorkerError.none)
            workers.remove(id)
            pendingWorkers.remove(id)
            startFromPendingWorkers()
        } else {
            removed = pendingWorkers[id]
            if (removed != null) {
                removed.faild(FileWorkerError.none)
                pendingWorkers.remove(id)
            }
        }
    }

    /**
     * Cancel and part cleanup run outside the lock, while the map removal is serialised with
     * startFileWorkerSync.
     */
    fun fileWorkerCompleted(id: String) {
        Log.i(TAG, "fileWorkerCompleted -> $id")
        val worker = getWorker(id)
        worker?.onCancel()
        worker?.removeAllParts()
        synchronized(this) {
            workers.remove(id)
            pendingWorkers.remove(id)
        }
        startFromPendingWorkers()
        refreashTimer()
    }

    var lockAllTransfers: Boolean
        get() = _lockAllTransfers
        set(lock) {
            // Only a change from locked to unlocked promotes a pending worker; locking does not
            // touch workers already running.
            if (_lockAllTransfers != lock && !lock) {
                _lockAllTransfers = lock
                startFromPendingWorkers()
            } else {
                _lockAllTransfers = lock
            }
        }

    /**
     * Every active worker is prepared if needed and started again, whatever state it is in.
     */
    fun connectionChanged() {
        if (workers.count > 0) {
            for ((key, value) in workers) {
                if (!value.isPrepared) {
                    value.prepare()
                }
                value.start()
            }
        }
    }

    fun refreashTimer() {
        // activityTime is refreshed on every call, even when the timer already exists.
        activityTime = System.currentTimeMillis()
        if (timer != null) {
            return
        }
        mainThread {
            // Double-checked under timerSyncObj, because calls from several threads can queue more
            // than one creation on the main thread.
            synchronized(timerSyncObj) {
                if (timer == null) {
                    val newTimer = Timer()
                    newTimer.schedule(object : TimerTask() {
                        override fun run() {
                            // An exception escaping a TimerTask would kill the Timer thread, so
                            // errors only end the current tick.
                            try {
                                onTimerFired()
                            } catch (ex: Exception) {
                                return
                            }
                        }
                    }, FileWorkerOption.timerTimeOut.toLong(), FileWorkerOption.timerTimeOut.toLong()
                    )
                    timer = newTimer
                }
            }
        }
    }

    private fun invalidateTimer() {
        synchronized(timerSyncObj) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }
    }

    /**
     * The service is stopped on any tick where both maps are empty, even before the timeout.
     */
    internal fun onTimerFired() {
        if (pendingWorkers.count == 0 && workers.count == 0) {
            stopService()
        }
        Log.i(TAG, "this.pendingWorkers.count == ${pendingWorkers.count}")
        Log.i(TAG, "this.workers.count == ${workers.count}")

        if (!isTimeOut()) {
            return
        }
        Log.i(TAG, "on timer fired")
        // The timer is cleared first, so a later refreashTimer builds a new one; the cancelling
        // then runs off the timer thread.
        invalidateTimer()
        stopService()
        if (pendingWorkers.count == 0 && workers.count == 0) {
            Log.i(TAG, "on timer fired don't have workers")
            return
        }
        asyncThread {
            stopTransferFromTimer()
        }
    }

    /**
     * For example, with a timeout of 30000 ms and activity 31000 ms ago, the result is true.
     */
    private fun isTimeOut(): Boolean {
        val currentTime = System.currentTimeMillis()
        val sessionTime: Long = currentTime - activityTime
        return sessionTime > FileWorkerOption.timerTimeOut
    }


    private fun startService() {
        if (FileDownloadUploadService.isStarted.get()) {
            return
        }
        Log.i(TAG, "startService ...")
        // From Android O the service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.mainContext.startForegroundService(Intent(MainApplication.mainContext, FileDownloadUploadService::class.java))
        } else {
            MainApplication.mainContext.startService(Intent(MainApplication.mainContext, FileDownloadUploadService::class.java))
        }
    }

    private fun stopService() {
        if (!FileDownloadUploadService.isStarted.get()) {
            return
        }
        Log.i(TAG, "stopService ...")
        // Rather than stopping the service directly, this posts a notification when the service's
        // isStarted flag is set.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.FILE_DOWNLOAD_UPLOAD_FOREGROUND_SERVICE, null)
    }

    /**
     * At most one worker is promoted per call. Prepare-only and save-only entries are skipped, and
     * a faild worker is taken off pending without entering workers.
     */
    private fun startFromPendingWorkers() {
        if (workers.count >= FileWorkerOption.maxWorkersCount) {
            Log.i(TAG, "startFromPendingWorkers -> return")
            return
        }

        if (lockAllTransfers) {
            Log.i(TAG, "startFromPendingWorkers -> transfer is lock return")
            return
        }

        for ((key, value) in pendingWorkers) {
            if (value.option.onlySave || value.option.onlyForPrepare) {
                continue
            }
            Log.i(TAG, "startFromPendingWorkers -> start worker ${value.id}")
            if (value.state != FileWorkerState.faild) {
                workers[value.user.id] = value
            }
            startWorker(value)
            pendingWorkers.remove(key)
            break
        }
    }

    /**
     * Downloads are cancelled, while any other worker is failed with FileWorkerError.close through
     * cancelWorker's default branch.
     */
    private fun cancelWorkerFromTimer(worker: FileWorker) {
        if (worker is FileDownloadWorker) {
            cancelWorker(worker, MessageTransferStatus.transferCancel)
        } else {
            cancelWorker(worker, MessageTransferStatus.transferFailed)
        }
    }

    /**
     * Only prepared, transferring workers are cancelled. If iterating the map itself throws, the
     * whole pass is retried recursively.
     */
    private fun cancelWorkersFromTimer(pendings: ConcurrentHashMap<String, FileWorker>) {
        try {
            for (key in pendings.keys) {
                pendings[key]?.let {
                    if (!it.option.onlyForPrepare && !it.option.onlySave && it.isPrepared) {
                        // A worker whose cancel throws is passed over, so the retry below cannot
                        // meet it again and again.
                        try {
                            cancelWorkerFromTimer(it)
                        } catch (ex: Exception) {
                            Log.e(TAG, "cancel worker id = ${it.id}", ex)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            cancelWorkersFromTimer(pendings)
        }
    }

    internal fun stopTransferFromTimer() {
        // While transfers are locked, pending workers survive the timeout and only active ones are
        // cancelled.
        if (!lockAllTransfers) {
            cancelWorkersFromTimer(pendingWorkers)
        }
        cancelWorkersFromTimer(workers)
    }

    /**
     * Pending workers are searched first, and the first key match ends the search.
     */
    fun cancelTransfer(id: String, state: MessageTransferStatus) {
        for ((key, value) in pendingWorkers) {
            if (key == id) {
                cancelWorker(value, state)
                return
            }
        }
        for ((key, value) in workers) {
            if (key == id) {
                cancelWorker(value, state)
                break
            }
        }
    }

    /**
     * transferCancel cancels, transferFaildByEncryption fails with encrypt, and any other status
     * fails with close.
     */
    private fun cancelWorker(worker: FileWorker, state: MessageTransferStatus) {
        if (state == MessageTransferStatus.transferCancel) {
            Log.e(TAG, "cancel worker id = ${worker.id}")
            worker.cancel()
        } else if (state == MessageTransferStatus.transferFaildByEncryption) {
            Log.e(TAG, "faild worker id = ${worker.id} encrypt")
            worker.faild(FileWorkerError.encrypt)
        } else {
            Log.e(TAG, "faild worker id = ${worker.id} close")
            worker.faild(FileWorkerError.close)
        }
    }

    /**
     * Every worker is failed with close under the monitor, but both maps keep their entries.
     */
    fun stopFileManager() {
        synchronized(this) {
            for ((key, value) in pendingWorkers) {
                cancelWorker(value, MessageTransferStatus.transferFailed)
            }
            for ((key, value) in workers) {
                cancelWorker(value, MessageTransferStatus.transferFailed)
            }
        }
    }
}
