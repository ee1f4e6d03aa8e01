package com.zalrebex.project.core.services.impl

import android.os.Looper
import com.zalrebex.project.Engine
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.AppUserManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    @get:Rule
    val server = ReplacementServerRule()

    @Before
    fun register() {
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37411", true)
    }

    @Test
    fun unansweredRegistrationRequestIsNotOkOnTheMainThread() {
        val results = mutableListOf<ServiceResult<*>?>()
        val callBack = object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? = null
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                return results.add(result)
            }
        }
        server.server.stop()
        Engine.getInstance().registrationService.requestGetJoinedServiceList(callBack)
        server.await { results.size == 1 }
        assertFalse(results[0]!!.isOk)
    }
}
