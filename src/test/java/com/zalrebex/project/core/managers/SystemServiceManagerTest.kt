/*
 * Tests SystemServiceManager, an object that caches Android system services and builds the app's
 * notification channels, and that also handles wake locks, locale, network state, foreground
 * checks and vibration. Channel ids are written into the "NOTIFICATION" preferences under fixed
 * keys, and the tests find each channel through those keys. Before each test, reflection nulls the
 * cached service fields, every existing channel is deleted and those preferences are cleared. Each
 * test therefore builds channels and services against its own application.
 */
package com.zalrebex.project.core.managers

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.net.NetworkInfo
import android.os.PowerManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.screens.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SystemServiceManagerTest {
    /**
     * Getters, so each access uses the application of the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The preference file where the manager keeps channel ids and change flags.
     */
    private val preferences get() = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)

    @Before
    fun forgetCachedServices() {
        // The object caches the previous test's system services; each test has a new application.
        for (field in SystemServiceManager::class.java.declaredFields) {
            // Cached services sit in non-final fields whose names start with "s"; final fields
            // can't be reset this way, and sMsgNotification is left alone.
            if (field.name.startsWith("s") && field.name != "sMsgNotification" && !java.lang.reflect.Modifier.isFinal(field.modifiers)) {
                field.isAccessible = true
                field.set(SystemServiceManager, null)
            }
        }
        // The app's start made its channels, maybe with an earlier test's manager: begin with none.
        notificationManager.notificationChannels.forEach { notificationManager.deleteNotificationChannel(it.id) }
        // commit rather than apply, so the clear is finished before the test body runs.
        preferences.edit().clear().commit()
    }

    @Test
    fun firstCallCreatesEveryChannelAndStoresItsId() {
        // The first call is expected to create every channel and store each id.
        SystemServiceManager.getNotificationManager()
        for (key in listOf("SMS_NOTIFICATION_CHANEL_ID", "GROUP_NOTIFICATION_CHANEL_ID", "IN_CALL_APP_NOTIFICATION_CHANEL_ID",
                "OFFLINE_SMS_NOTIFICATION_CHANEL_ID", "MISSED_CALL_CHANEL_ID", "IN_CALL_NOTIFICATION_FOR_GROUND",
                "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND")) {
            // The key is the failure message, so a missing channel names itself.
            assertNotNull(key, notificationManager.getNotificationChannel(preferences.getString(key, null)))
        }
        assertTrue(preferences.getBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false))
        // Seven keys, seven channels: nothing else, such as the file-worker channel, exists yet.
        assertEquals(7, notificationManager.notificationChannels.size)
    }

    @Test
    fun changeFlagRebuildsOnlyItsChannelWithTheStoredSettings() {
        SystemServiceManager.getNotificationManager()
        val oldSms = preferences.getString("SMS_NOTIFICATION_CHANEL_ID", null)
        val oldGroup = preferences.getString("GROUP_NOTIFICATION_CHANEL_ID", null)
        // Sound and vibration off and quick chat on are the stored settings the rebuilt SMS
        // channel must reflect.
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_VIBRATE", "false")
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND", "false")
        SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, "true")
        // Marks only the SMS channel as changed, so the next call rebuilds that one channel.
        preferences.edit().putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true).commit()
        // The clock moves on a second before the rebuild, and the rebuilt channel must get an id
        // other than the old one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

        SystemServiceManager.getNotificationManager()

        val newSms = preferences.getString("SMS_NOTIFICATION_CHANEL_ID", null)
        assertNotEquals(oldSms, newSms)
        // The old channel is deleted, not left beside the new one.
        assertNull(notificationManager.getNotificationChannel(oldSms))
        val channel = notificationManager.getNotificationChannel(newSms)
        assertFalse(channel.shouldVibrate())
        assertNull(channel.sound)
        // Expected importance with quick chat enabled in the stored settings.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertEquals(oldGroup, preferences.getString("GROUP_NOTIFICATION_CHANEL_ID", null))
        // The change flag is reset, so a third call would not rebuild again.
        assertFalse(preferences.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true))
    }

    @Test
    fun deletesChannelsByPartOfTheirIdAndKeepsTheFileWorkerChannel() {
        SystemServiceManager.getNotificationManager()
        val fileChannel = SystemServiceManager.fileWorkerChannel()
        assertEquals("File_Worker_Channel_1990", fileChannel!!.id)
        // assertSame on the id: a second call yields the very same id string.
        assertSame(fileChannel.id, SystemServiceManager.fileWorkerChannel()!!.id)

        // Deletes every channel whose id contains the given text; the fixed file-worker channel
        // does not contain it and survives.
        SystemServiceManager.checkAllChannelsToDelete("SMS_NOTIFICATION")

        val ids = notificationManager.notificationChannels.map { it.id }
        assertTrue(ids.none { it.contains("SMS_NOTIFICATION") })
        assertTrue(ids.any { it.startsWith("GROUP_NOTIFICATION") })
        assertTrue(ids.contains("File_Worker_Channel_1990"))
    }

    @Test
    fun powerLockIsHeldUntilReleased() {
        assertTrue(SystemServiceManager.acquirePowerLock())
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        SystemServiceManager.releasePowerLock()
        assertFalse(lock.isHeld)
        // Also true and held, here with a 1000 timeout argument.
        assertTrue(SystemServiceManager.acquireFullWakeLock(1000))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun setLocaleMapsPortugueseAndBrazilAndAppliesTheStoredFontScale() {
        // This preference file and key hold the font scale that setLocale is expected to copy into
        // the returned configuration.
        context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE).edit().putFloat("FONT_SCALE_SIZE", 1.3f).commit()
        // With "en" requested, the given pt-BR locale is kept as it is.
        val brazil = SystemServiceManager.setLocale(context, "en", Locale("pt", "BR"))!!.resources.configuration
        assertEquals(Locale("pt", "BR"), brazil.locales[0])
        assertEquals(1.3f, brazil.fontScale)
        // A bare "pt" maps to Portugal.
        assertEquals(Locale("pt", "PT"), SystemServiceManager.setLocale(context, "pt")!!.resources.configuration.locales[0])
        // "hy" with a US locale falls back to plain English, and the next line shows the JVM
        // default locale is changed as well.
        assertEquals(Locale("en"), SystemServiceManager.setLocale(context, "hy", Locale.US)!!.resources.configuration.locales[0])
        assertEquals(Locale("en"), Locale.getDefault())
        Locale.setDefault(Locale("pt", "BR"))
        // BaseActivity is expected to take its locale from the JVM default.
        assertEquals(Locale("pt", "BR"), Robolectric.buildActivity(BaseActivity::class.java).create().get().resources.configuration.locales[0])
    }

    @Test
    fun networkStateFollowsTheActiveNetwork() {
        // Robolectric's default active network counts as connected.
        assertTrue(SystemServiceManager.isNetworkConnected())
        val connectivity = shadowOf(SystemServiceManager.connectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                0, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(SystemServiceManager.isNetworkConnected())
    }

    @Test
    fun backgroundFollowsTheScreenAndTheForegroundProcesses() {
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        // A foreground process whose package list contains the app's package, not only at the
        // first position.
        val process = ActivityManager.RunningAppProcessInfo().apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            pkgList = arrayOf("other", context.packageName)
        }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        power.setIsInteractive(true)
        assertTrue(SystemServiceManager.isDeviceScreenOn())
        assertFalse(SystemServiceManager.isAppInBackground())
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        // A cached importance counts as background even with the screen on.
        assertTrue(SystemServiceManager.isAppInBackground())
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        power.setIsInteractive(false)
        // A screen that isn't interactive also counts as background, even with the process in the
        // foreground.
        assertTrue(SystemServiceManager.isAppInBackground())
    }

    @Test
    fun vibrateDeviceVibratesForHalfASecond() {
        SystemServiceManager.vibrateDevice()
        val vibrator = shadowOf(SystemServiceManager.vibratorManager)
        assertTrue(vibrator.isVibrating)
        // vibrateDevice is expected to vibrate for 500 ms.
        assertEquals(500L, vibrator.milliseconds)
    }
}
