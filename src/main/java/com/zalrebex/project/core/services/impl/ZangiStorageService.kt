/*
 * Stores each setting as a string in its own preferences file and parses booleans on read.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import com.zalrebex.project.MainApplication

/** The user's settings (sounds, vibration, previews...), stored as strings. */
class ZangiStorageService {

    private val preferences
        get() = MainApplication.mainContext.getSharedPreferences("com.zalrebex.project.SETTINGS", Context.MODE_PRIVATE)

    /**
     * A missing key gives defaultValue, and any stored string other than "true" (ignoring case)
     * gives false.
     */
    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean =
        preferences.getString(key, null)?.toBoolean() ?: defaultValue

    fun setSettings(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
