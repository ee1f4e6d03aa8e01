/*
 * A single process-wide object that reads and writes typed values in one private SharedPreferences
 * file. It looks the file up again through MainApplication.mainContext on each call. Every put
 * goes through save, where the caller's commit flag chooses between a blocking write that reports
 * success and a queued write that reports true at once.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.SharedPreferences
import com.zalrebex.project.MainApplication

/** The engine's configuration, kept in the preferences file that SystemServiceManager.setLocale reads too. */
class ZangiConfigurationService private constructor() {

    private val preferences: SharedPreferences
        get() = MainApplication.mainContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String?, commit: Boolean) = save(preferences.edit().putString(key, value), commit)

    /** A set of strings kept comma-joined under key (favourites, blocked numbers). */
    fun getStringSet(key: String): MutableSet<String> = getString(key, "")!!.split(",").filter { it.isNotEmpty() }.toMutableSet()

    /**
     * Joined with commas. getStringSet splits on commas and drops empty pieces, so an empty set
     * comes back as an empty set.
     */
    fun putStringSet(key: String, set: Set<String>, commit: Boolean) = putString(key, set.joinToString(","), commit)

    fun putBoolean(key: String, value: Boolean, commit: Boolean) = save(preferences.edit().putBoolean(key, value), commit)

    fun putInt(key: String, value: Int, commit: Boolean) = save(preferences.edit().putInt(key, value), commit)

    fun putFloat(key: String, value: Float, commit: Boolean) = save(preferences.edit().putFloat(key, value), commit)

    private fun save(editor: SharedPreferences.Editor, commit: Boolean): Boolean {
        // commit blocks until the write is done and returns whether it succeeded. apply only
        // queues the write and gives no result, so true is returned.
        if (commit) {
            return editor.commit()
        }
        editor.apply()
        return true
    }

    companion object {
        const val FILE_NAME = "com.zalrebex.zangi.core.c.b"
        /**
         * Created eagerly with the companion, so getInstance returns this same object every time.
         */
        private val instance = ZangiConfigurationService()

        @JvmStatic
        fun getInstance(): ZangiConfigurationService = instance
    }
}
