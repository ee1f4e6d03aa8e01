package com.zalrebex.project.core.services.impl

import android.os.Looper
import com.zalrebex.project.Engine
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.AppUserManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    @get:Rule
    val server = ReplacementServerRule()

    private val account get() = server.server.account

    @Before
    fun register() {
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37411", true)
    }

    @Test
    fun contactAndLogFileReachTheServer() {
        val messaging = Engine.getInstance().messagingService
        messaging.sendContact("37422", null, null, "Ann", false, null)
        val log = File(RuntimeEnvironment.getApplication().filesDir, "log.txt").apply { writeText("log line") }
        assertNull(ZangiMessagingService.generateAmazonLogMessage(log.path + ".gone", log.name, "", false, ""))
        messaging.sendDocumentFile(ZangiMessagingService.generateAmazonLogMessage(log.path, log.name, "", false, "")!!, null)
        server.await { account.messages.size == 2 }
        val contact = account.messages.first { it["type"] == "contact" }
        assertEquals(listOf("37411", "37422", "Ann", "false"), listOf(contact["from"], contact["to"], contact["displayName"], contact["isGroup"]))
        val document = account.messages.first { it["type"] == "document" }
        assertEquals(listOf("37411", "log.txt"), listOf(document["from"], document["name"]))
        assertArrayEquals("log line".toByteArray(), document["data"] as ByteArray)
    }

    @Test
    fun tokenAndBalanceAreKeptPerUser() {
        val http = ZangiHTTPServices.getInstance()
        val token = http.virtualNumberToken
        assertEquals(token, http.virtualNumberToken)
        account.setBalance("37411", 12.5)
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37422", true)
        assertNotEquals(token, http.virtualNumberToken)
        assertEquals(0.0, http.balance!!.body!!.balance, 0.0)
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
