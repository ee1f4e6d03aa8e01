package com.zalrebex.project.screens.register

import android.util.Pair
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils

/** After the storage request, granted or not: the battery step, then the profile. */
class hasStoragePermissionCallback(private val fragment: RegistrationPermissionsFragment) : ZangiPermissionUtils.OnPermissionResult {
    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
        fragment.whiteListRequest()
    }
}

/** After the contacts request: a grant loads the contacts; either way storage comes next. */
class hasContactsPermissionCallback(private val fragment: RegistrationPermissionsFragment) : ZangiPermissionUtils.OnPermissionResult {
    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
        if (result) {
            ContactsManager.loadOrInportContacts()
        }
        fragment.screenManager?.show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
    }
}
