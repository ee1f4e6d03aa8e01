/*
 * Downloads one server file in 64 KiB parts, each saved as a numbered file in a directory next to
 * the destination. prepare asks for the size with a HEAD request and marks every part not yet
 * complete on disk as ready. start runs prepare if needed and then download on a background
 * thread. download fetches the ready parts by byte range, joins them once all are complete,
 * renames the result into place and reports completion to ZFileWorkerManager. Any state other than
 * progress stops the loop before the next part.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.Engine
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the server's file fileKey into destination, part by part (HTTP byte ranges). The parts
 * wait beside the destination until the last one is in, so a stopped download goes on from there;
 * the destination appears only whole, then onDownloaded runs.
 */
class FileDownloadWorker(user: FileWorkerUser, option: FileWorkerOption, private val fileKey: String,
                         private val destination: File, private val onDownloaded: Runnable) : FileWorker(user, option) {

    private val partsDir = File(destination.path + ".parts")
    private var size = 0L
    private var ready = BooleanArray(0)
    /**
     * Volatile because onCancel reads it from another thread to disconnect the latest request.
     */
    @Volatile private var connection: HttpURLConnection? = null

    override fun prepare() {
        try {
            val head = open("HEAD")
            if (head.responseCode != HttpURLConnection.HTTP_OK) return refused(fileKey, head.responseCode)
            size = head.contentLengthLong
            // The count rounds up: 150000 bytes give (150000 + 65535) / 65536 = 3 parts, the last
            // one 18928 bytes long.
            count = ((size + PART_SIZE - 1) / PART_SIZE).toInt()
            partsDir.mkdirs()
            ready = BooleanArray(count)
            // This has to come after size and ready are set, because partDone uses size and
            // marking indexes ready.
            makePartsToReadyForDownload()
            isPrepared = true
        } catch (e: IOException) {
            Log.e(TAG, "prepare $id: $e")
        }
    }

    /** Without a network it waits for ZFileWorkerManager.connectionChanged. */
    @Synchronized
    override fun start() {
        // Returns without effect unless the worker is idle and online. Being synchronized, only
        // one caller can move it from none to progress.
        if (state != FileWorkerState.none || !Engine.getInstance().networkService.isOnline) return
        state = FileWorkerState.progress
        asyncThread {
            try {
                if (!isPrepared) prepare()
                if (isPrepared) download()
            } catch (e: IOException) {
                Log.e(TAG, "download $id stopped: $e")
            } finally {
                // Resets to none only if still in progress, so a cancel or failure set meanwhile
                // is kept.
                if (state == FileWorkerState.progress) state = FileWorkerState.none
            }
        }
    }

    private fun download() {
        // Starts at option.startPart and wraps round: with 5 parts and startPart 3 the order is 3,
        // 4, 0, 1, 2, and a startPart of 5 or more gives 0 to 4.
        for (part in (option.startPart until count) + (0 until minOf(option.startPart, count))) {
            if (state != FileWorkerState.progress) return
            if (!ready[part]) continue
            val from = part * PART_SIZE
            val get = open("GET")
            get.setRequestProperty("Range", "bytes=$from-${from + PART_SIZE - 1}")
            // Only 206 is accepted; a full-body 200 answer is refused too.
            if (get.responseCode != HttpURLConnection.HTTP_PARTIAL) return refused("$fileKey part $part", get.responseCode)
            // The part file is overwritten, so a part that was cut off earlier is fetched again
            // from its start.
            get.inputStream.use { input -> FileOutputStream(partFile(part)).use { input.copyTo(it) } }
            ready[part] = false
            // Counts complete parts on disk, so 2 of 3 parts gives 66.
            event.progress((0 until count).count { partDone(it) } * 100 / count)
        }
        if (state != FileWorkerState.progress || !(0 until count).all { partDone(it) }) return
        val whole = File(partsDir, "whole")
        // Joins the parts in order into a file inside the parts directory, so the destination
        // never holds part of the file.
        FileOutputStream(whole).use { out -> for (part in 0 until count) partFile(part).inputStream().use { it.copyTo(out) } }
        if (!whole.renameTo(destination)) throw IOException("cannot write $destination")
        onDownloaded.run()
        ZFileWorkerManager.fileWorkerCompleted(user.id)
    }

    private fun open(method: String): HttpURLConnection {
        val url = ZangiHTTPServices.getInstance().serverUrl + "/files/" + fileKey
        return (URL(url).openConnection() as HttpURLConnection).also {
            it.requestMethod = method
            connection = it
        }
    }

    /** The server answered with an error: the worker leaves the manager, so its slot frees. */
    private fun refused(what: String, code: Int) {
        Log.e(TAG, "$what: $code")
        ZFileWorkerManager.removeFileWorker(user.id)
    }

    private fun partFile(part: Int) = File(partsDir, part.toString())

    /**
     * A part is complete when its length equals its expected size, which is 65536 except for the
     * last part, e.g. 18928 for part 2 of a 150000-byte file.
     */
    private fun partDone(part: Int) = partFile(part).length() == minOf(PART_SIZE, size - part * PART_SIZE)

    override fun onCancel() {
        connection?.disconnect()
    }

    override fun makePartsToReadyForDownload() {
        for (part in 0 until count) makePartToReadyForDownload(part)
    }

    override fun makePartToReadyForDownload(part: Int) {
        // The range check ignores part numbers outside the array, including every part while ready
        // is still empty before prepare.
        if (part in ready.indices && !partDone(part)) ready[part] = true
    }

    override fun removeAllParts() {
        partsDir.deleteRecursively()
    }

    companion object {
        const val PART_SIZE = 64 * 1024L
    }
}
