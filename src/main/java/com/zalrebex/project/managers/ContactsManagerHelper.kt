package com.zalrebex.project.managers

import com.zalrebex.project.ZangiEngine

object ContactsManagerHelper {
    const val DOWNLOAD_BLOCKED_CONTACTS_KEY = "DOWNLOAD_BLOCKED_CONTACTS.com.beint.zangi.core.c.b"

    /** Whether the user's blocked numbers are to be fetched from the server with the contacts. */
    @JvmStatic
    fun setDownloadBlockedContacts(download: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean(DOWNLOAD_BLOCKED_CONTACTS_KEY, download, true)
    }
}
