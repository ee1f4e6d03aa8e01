package com.zalrebex.project.core.utils

/** Shows that logs are being sent (LogManager.sendLogs). */
interface ILogView {
    fun showLogProgress(show: Boolean)
}
