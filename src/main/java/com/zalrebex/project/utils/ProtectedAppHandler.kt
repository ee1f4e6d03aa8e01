package com.zalrebex.project.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import java.util.Locale

/** Offers, once, the phone maker's page that lets the app start by itself, where the maker has one. */
class ProtectedAppHandler private constructor() {

    fun showAutostartOption(activity: Activity?) {
        val component = AUTOSTART_SETTINGS[Build.MANUFACTURER.lowercase(Locale.US)] ?: return
        offerOnce(activity, "PROTECTED_APP_OFFERED", R.string.protected_app_text, Intent().setComponent(component))
    }

    companion object {
        private val instance = ProtectedAppHandler()

        fun getInstance(): ProtectedAppHandler = instance

        private val AUTOSTART_SETTINGS = mapOf(
            "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        )
    }
}

/** On Xiaomi phones, offers once the app's permission page, where showing pop-ups from the background is allowed. */
fun showXiaomiPermissionDialog(activity: Activity?) {
    if (activity == null || !Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)) return
    val intent = Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", activity.packageName)
    offerOnce(activity, "XIAOMI_PERMISSION_OFFERED", R.string.xiaomi_permission_text, intent)
}

private fun offerOnce(activity: Activity?, key: String, messageRes: Int, intent: Intent) {
    activity ?: return
    val configuration = ZangiConfigurationService.getInstance()
    if (configuration.getBoolean(key, false) || activity.packageManager.resolveActivity(intent, 0) == null) return
    configuration.putBoolean(key, true, true)
    AlertDialogUtils.showAlertWithMessage(activity, R.string.titel_zangi, activity.getString(messageRes), R.string.ok, R.string.cancel,
        { _, _ -> activity.startActivity(intent) }, null, true)
}
