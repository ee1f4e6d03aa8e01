package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.Log

/** Stand-in for the call engine's step that adds the chosen participants to the call; that engine is not here, so it only logs. */
internal object MinCountRunnable : Runnable {
    override fun run() {
        Log.i("MinCountRunnable", "participants chosen")
    }
}
