package com.zalrebex.project

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.stubs.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.HttpURLConnection
import java.net.URL

/** Runs the replacement server on a free port of this machine, points the app at it and starts it online. */
class ReplacementServerRule : ExternalResource() {
    lateinit var server: ReplacementServer

    override fun before() {
        server = ReplacementServer(0).start()
        ZangiConfigurationService.getInstance().putString(ZangiHTTPServices.SERVER_KEY, server.url(), true)
        // SystemServiceManager keeps an earlier test's network state: start online, from this application's.
        for ((name, value) in listOf("sConnectivityManager" to null, "isConnected" to false)) {
            SystemServiceManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(SystemServiceManager, value)
        }
    }

    /** Takes the device's network away, as the app sees it. */
    fun offline() {
        shadowOf(SystemServiceManager.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
    }

    override fun after() = server.stop()

    /** What another device does: puts data on the server. */
    fun put(path: String, body: ByteArray) {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        assertEquals(200, connection.responseCode)
    }

    /** Runs the main looper until the condition holds (the server's answers arrive on it); at most 20 s. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", condition())
    }
}
