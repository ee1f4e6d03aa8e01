/*
 * Queue a block on MainApplication's executor or handler; neither function waits for it.
 */
package com.zalrebex.project.core.utils

import com.zalrebex.project.MainApplication

fun asyncThread(block: () -> Unit) {
    MainApplication.mainExecutor.execute(block)
}

fun mainThread(block: () -> Unit) {
    MainApplication.mainHandler.post(block)
}
