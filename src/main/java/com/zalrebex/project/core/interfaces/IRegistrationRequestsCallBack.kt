package com.zalrebex.project.core.interfaces

import com.zalrebex.project.core.model.http.ServiceResult

/** Callbacks of the registration service's requests, both on the main thread. */
interface IRegistrationRequestsCallBack {
    fun onPreExecute(): Any?

    fun onPostExecute(result: ServiceResult<*>?): Any?
}
