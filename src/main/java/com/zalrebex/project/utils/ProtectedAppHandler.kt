package com.zalrebex.project.utils

import android.app.Activity

/**
 * Stand-in for the phone makers' own settings pages (letting the app start by itself, showing
 * pop-ups from the background): they are not part of Android, so there is nothing to offer here.
 */
class ProtectedAppHandler private constructor() {

    fun showAutostartOption(activity: Activity?) {}

    companion object {
        private val instance = ProtectedAppHandler()

        fun getInstance(): ProtectedAppHandler = instance
    }
}

/** Stand-in, as ProtectedAppHandler: the maker's permission page is not here. */
fun showXiaomiPermissionDialog(activity: Activity?) {}
