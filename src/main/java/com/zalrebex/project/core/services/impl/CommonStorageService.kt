package com.zalrebex.project.core.services.impl

import android.content.Context
import com.google.gson.Gson
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.registr.RegistrationInfo

/** The app's store of what outlives one user's settings: each registration's info, by user id. */
class CommonStorageService {

    private val preferences
        get() = MainApplication.mainContext.getSharedPreferences("com.zalrebex.project.COMMON", Context.MODE_PRIVATE)

    fun getRegistrationInfoByUserId(userId: String?): RegistrationInfo? =
        preferences.getString(userId, null)?.let { Gson().fromJson(it, RegistrationInfo::class.java) }

    fun saveRegistrationInfo(info: RegistrationInfo) {
        preferences.edit().putString(info.userId, Gson().toJson(info)).apply()
    }
}
