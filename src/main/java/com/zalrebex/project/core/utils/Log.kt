/*
 * Each call goes to logcat first and then to a daily text file under files/logs, named by
 * getTodayLogName from the current date. Writing is synchronized so entries from several threads
 * do not interleave. A failed file write is reported to logcat instead of thrown.
 */
package com.zalrebex.project.core.utils

import com.zalrebex.project.MainApplication
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logcat logging that is also appended to today's log file (getTodayLogName()). */
object Log {

    @JvmStatic
    @JvmOverloads
    fun i(tag: String?, message: String?, throwable: Throwable? = null) {
        android.util.Log.i(tag, message ?: "", throwable)
        write("I", tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, message: String?, throwable: Throwable? = null) {
        android.util.Log.e(tag, message ?: "", throwable)
        write("E", tag, message, throwable)
    }

    /** The path of today's log file; a prefix such as "tmp" names a copy beside it. */
    @JvmStatic
    @JvmOverloads
    fun getTodayLogName(prefix: String = ""): String {
        // Computed on each call, so writes move to a new file when the local date changes.
        // Locale.US keeps the digits ASCII.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val dir = File(MainApplication.mainContext.filesDir, "logs")
        return File(dir, "${prefix}log_$day.txt").path
    }

    @Synchronized
    private fun write(level: String, tag: String?, message: String?, throwable: Throwable?) {
        try {
            val file = File(getTodayLogName())
            file.parentFile?.mkdirs()
            // The file is opened in append mode and closed after each entry, so every entry is
            // flushed before the lock is released.
            FileWriter(file, true).use {
                val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
                it.write("$time $level/$tag: $message\n")
                if (throwable != null) {
                    it.write(android.util.Log.getStackTraceString(throwable) + "\n")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("Log", "log file not written", e)
        }
    }
}
