/*
 * hasPermission checks the permissions behind a request code. When some are missing and an
 * activity is given, it stores the callback under that code and asks for the missing ones. The
 * activity must pass its result to onRequestPermissionsResult, which reports each permission and
 * whether all were granted. Only one callback is kept per code.
 */
package com.zalrebex.project.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Pair
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication

/** Runtime permissions by the app's request codes: 1006 and 1016 contacts, 1007 storage. */
object ZangiPermissionUtils {

    interface OnPermissionResult {
        fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean)
    }

    private val pending = HashMap<Int, OnPermissionResult?>()

    /**
     * An unknown request code maps to no permissions, so hasPermission answers true for it.
     */
    private fun permissionsFor(requestCode: Int): Array<String> = when (requestCode) {
        1006, 1016 -> arrayOf(Manifest.permission.READ_CONTACTS)
        // From Android 13 on, storage access is split into image and video permissions, so both of
        // those are asked for instead.
        1007 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        else -> emptyArray()
    }

    /** True when granted; otherwise, with request, asks for it and tells callback the answer. */
    @JvmStatic
    fun hasPermission(activity: Activity?, requestCode: Int, request: Boolean, callback: OnPermissionResult?): Boolean {
        val missing = permissionsFor(requestCode).filter {
            // Without an activity, the application context is used for the check.
            ContextCompat.checkSelfPermission(activity ?: MainApplication.mainContext, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        if (request && activity != null) {
            pending[requestCode] = callback
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        return false
    }

    @JvmStatic
    fun hasPermissionForRegistration(context: Context?, requestCode: Int, callback: OnPermissionResult?): Boolean =
        hasPermission(context as? Activity, requestCode, true, callback)

    /** The activities hand their onRequestPermissionsResult on here. */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Removing the entry means each result is reported once, and results for codes not
        // requested here are ignored.
        val callback = pending.remove(requestCode) ?: return
        val results = ArrayList(permissions.mapIndexed { i, name -> Pair(name, grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) })
        // An empty result, as when the request was interrupted, counts as refused.
        callback.onResult(results, results.isNotEmpty() && results.all { it.second })
    }
}
