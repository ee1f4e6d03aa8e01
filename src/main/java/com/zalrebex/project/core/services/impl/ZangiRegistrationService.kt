package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.ZangiProfile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.register.DeviceData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The engine's registration service: its requests go off the main thread and answer on it. */
class ZangiRegistrationService {

    fun requestGetJoinedServiceList(callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        HTTPServices.requestGetJoinedServiceList(Answer(callBack))
    }

    fun requestGetServicesByToken(token: String, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        HTTPServices.requestGetServicesByToken(token, Answer(callBack))
    }

    fun joinService(inviteId: String, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        HTTPServices.requestJoinedService(inviteId, Answer(callBack))
    }

    /** Sign-in: the server sends a code to the number or e-mail; the body tells isNewUser. */
    fun signIn(number: String?, email: String?, deviceData: DeviceData, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        HTTPServices.api.signIn(number, email, deviceData).enqueue(Answer(callBack))
    }

    /** The code (and a new password, if any): the body is the registered user's id, message WRONG_CODE for a wrong code. */
    fun verifyCode(number: String?, email: String?, code: String, password: String?, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        HTTPServices.api.verifyCode(number, email, code, password).enqueue(Answer(callBack))
    }

    /** The registered user's profile with the name given at registration's end. */
    fun addProfile(firstName: String, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        val number = ZangiEngineUtils.getE164WithoutPlus(AppUserManager.userNumber, ZangiEngineUtils.getZipCode(), false)!!
        HTTPServices.api.putProfile(number, ZangiProfile(number, firstName)).enqueue(Answer(callBack))
    }

    /** Hands the server's answer on; a request that got none answers isOk false. */
    private class Answer<T : ServiceResult<*>>(private val callBack: IRegistrationRequestsCallBack) : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            callBack.onPostExecute(response.body() ?: ServiceResult<Any>())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            callBack.onPostExecute(ServiceResult<Any>())
        }
    }
}
