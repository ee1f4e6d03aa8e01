/*
 * Looks up Android system services from the application context on first use, caches them in
 * private fields, and builds helpers on top of them: a shared wake lock, screen and foreground
 * checks, network state, locale setup, CPU figures, vibration and notification channels. Each
 * service getter fetches once and returns the cached instance after that, and the connectivity
 * getter also registers a default-network callback that keeps isConnected current. Notification
 * channel ids are a fixed prefix plus a millisecond suffix, stored with "exist" and "change" flags
 * in the "NOTIFICATION" shared preferences. On each getNotificationManager call the old channel is
 * deleted and a new id is created whenever its exist flag is false or its change flag is true. The
 * sMsgNotification field is shared state: whatever it holds when a channel is built decides which
 * sound that channel gets.
 */
package com.zalrebex.project.core.managers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.ZFileWorkerManager
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

import java.io.IOException
import java.io.RandomAccessFile
import java.util.Arrays
import java.util.HashSet
import java.util.Locale

object SystemServiceManager {
    /**
     * Used as the log tag, and also as the tag of the shared wake lock created in
     * acquirePowerLock.
     */
    val TAG = SystemServiceManager::class.java.canonicalName

    /**
     * Read by chooseNotificationType each time a channel is built with sound. Its isGroup value
     * picks the group or the message sound setting, and null keeps the system default notification
     * sound.
     */
    var sMsgNotification: MsgNotification? = null

    private var sAudioManager: AudioManager? = null
    private var sPowerManager: PowerManager? = null
    /**
     * A single lock shared by both acquirePowerLock overloads and releasePowerLock. Whichever
     * overload runs first creates it, and its wake flags stay fixed for the life of the process.
     */
    private var sPowerManagerLock: WakeLock? = null
    private var sNotifManager: NotificationManager? = null
    private var sKeyguardManager: KeyguardManager? = null
    private var sTelephonyManager: TelephonyManager? = null
    private var sVibratorManager: Vibrator? = null
    private var sSensorManager: SensorManager? = null
    private var sActivityManager: ActivityManager? = null
    private var sConnectivityManager: ConnectivityManager? = null
    /**
     * Written from the ConnectivityManager callback thread and read by isNetworkConnected on the
     * caller's thread, so it is volatile.
     */
    @Volatile
    private var isConnected = false

    /**
     * Every service getter here works the same way: look up the service only while the cache is
     * null, then return the cached value. If the system returns null, the lookup is tried again on
     * the next access.
     */
    val activityManager: ActivityManager?
        get() {
            if (sActivityManager == null) {
                sActivityManager = MainApplication.getMainContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            }

            return sActivityManager
        }

    val audioManager: AudioManager?
        get() {
            if (sAudioManager == null) {
                sAudioManager = MainApplication.getMainContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            }

            return sAudioManager
        }

    val powerManager: PowerManager?
        get() {
            if (sPowerManager == null) {
                sPowerManager = MainApplication.getMainContext().getSystemService(Context.POWER_SERVICE) as PowerManager?
            }

            return sPowerManager
        }

    /**
     * Creates the shared lock if needed and then acquires it with a timeout. It returns true when
     * the lock exists, including when it was already held, and false when the power manager or the
     * lock is null.
     */
    fun acquirePowerLock(timeout: Long): Boolean {
        if (sPowerManagerLock == null) {
            val powerManager = powerManager

            if (powerManager == null) {
                Log.e(TAG, "Null Power manager from the system")
                return false
            }
            // From Lollipop on, a screen-dim lock that wakes the device is used. Older releases
            // get a partial lock that also wakes the device and keeps the screen on briefly after
            // release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sPowerManagerLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG)
            } else {
                sPowerManagerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, TAG)
            }

            if (sPowerManagerLock != null) {
                // Without reference counting, a single release() frees the lock no matter how many
                // acquire calls came before it.
                sPowerManagerLock!!.setReferenceCounted(false)
            }
        }

        if (sPowerManagerLock != null) {
            synchronized(sPowerManagerLock!!) {
                // When the lock is already held the acquire is skipped. A second call therefore
                // does not restart or extend the timeout: a call with 5000 after an earlier call
                // with 60000 leaves the first deadline in place.
                if (!sPowerManagerLock!!.isHeld) {
                    Log.i(TAG, "acquirePowerLock()")
                    sPowerManagerLock!!.acquire(timeout)
                }
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Acquires the shared lock with no timeout, so it stays held until releasePowerLock runs. A
     * new lock is created as a plain partial lock only when none exists yet. If the timeout
     * overload created the lock first, this overload reuses that lock with its screen-dim flags.
     */
    fun acquirePowerLock(): Boolean {
        if (sPowerManagerLock == null) {
            val powerManager = powerManager

            if (powerManager == null) {
                Log.e(TAG, "Null Power manager from the system")
                return false
            }

            sPowerManagerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)

            if (sPowerManagerLock != null) {
                sPowerManagerLock!!.setReferenceCounted(false)
            }
        }
        if (sPowerManagerLock != null) {
            synchronized(sPowerManagerLock!!) {
                if (!sPowerManagerLock!!.isHeld()) {
                    Log.i(TAG, "acquirePowerLock()")
                    sPowerManagerLock!!.acquire()
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Releases only when the lock is held, so it can be called any number of times. It returns
     * true even when no lock was ever created.
     */
    fun releasePowerLock(): Boolean {
        if (sPowerManagerLock != null) {
            synchronized(sPowerManagerLock!!) {
                if (sPowerManagerLock!!.isHeld) {
                    Log.i(TAG, "releasePowerLock()")
                    sPowerManagerLock!!.release()
                }
            }
        }
        return true
    }

    val keyguardManager: KeyguardManager?
        get() {
            if (sKeyguardManager == null) {
                sKeyguardManager = MainApplication.getMainContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            }
            return sKeyguardManager
        }

    val telephonyManager: TelephonyManager?
        get() {
            if (sTelephonyManager == null) {
                sTelephonyManager = MainApplication.getMainContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            }
            return sTelephonyManager
        }

    val vibratorManager: Vibrator?
        get() {
            if (sVibratorManager == null) {
                sVibratorManager = MainApplication.getMainContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            }
            return sVibratorManager
        }

    /**
     * These are the channel id prefixes. The stored id is the prefix followed by
     * System.currentTimeMillis(), so a suffix of 12345 gives "SMS_NOTIFICATION12345".
     */
    val IN_CALL_NOTIFICATION = "APP_IN_CALL_NOTIFICATION"
    val IN_CALL_NOTIFICATION_FOR_GROUND = "IN_CALL_NOTIFICATION_FOR_GROUND"
    val IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND = "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND"

    val STANDARD_NOTIFICATION = "APP_NOTIFICATION"
    val SMS_NOTIFICATION = "SMS_NOTIFICATION"
    val OFFLINE_SMS_NOTIFICATION = "OFFLINE_SMS_NOTIFICATION"
    val GROUP_NOTIFICATION = "GROUP_NOTIFICATION"
    val MISSESD_CALL_NOTIFICATION = "MISSESD_CALL_NOTIFICATION"

    /**
     * Chooses a locale, makes it the JVM default and applies it to the context's configuration
     * together with a saved font scale. On N_MR1 and later it returns a new configuration context;
     * on earlier releases it updates the resources in place and returns the same context.
     */
    fun setLocale(context: Context?, defaultLang: String, locale: Locale? = null): Context? {
        var lang = defaultLang
        if (locale != null) {
            // The country check comes before the language. A pt_BR locale gives "br", a pt_PT
            // locale gives "pt", and a null locale leaves defaultLang as it is.
            if (locale.country.equals("BR", ignoreCase = true)) {
                lang = "br"
            } else {
                lang = locale.language
            }
        }
        val myLocale: Locale
        // For example, "br" maps to Locale("pt", "BR"), "pt" maps to Locale("pt", "PT"), and "fr"
        // maps to a language-only Locale("fr").
        when (lang) {
            "pt" -> myLocale = Locale(lang, "PT")
            "br" -> myLocale = Locale("pt", "BR")
            else -> myLocale = Locale(lang)
        }
        // This changes the default for the whole process, not just for the returned context.
        Locale.setDefault(myLocale)
        val resources = context?.getResources()
        val conf = resources?.getConfiguration()
        conf?.let {
            if (context != null) {
                conf.locale = myLocale
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLayoutDirection(myLocale)
                }
                // A stored FONT_SCALE_SIZE value overrides the system font scale. When no value is
                // stored, the current conf.fontScale is written back unchanged.
                val sharedPref = context?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
                var scale = conf.fontScale
                if (sharedPref != null) {
                    scale = sharedPref.getFloat("FONT_SCALE_SIZE", scale)
                }
                conf.fontScale = scale

            }
        }

        // If conf is null on N_MR1 and later, nothing is applied and the original context falls
        // through to the final return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (conf != null) {
                return context?.createConfigurationContext(conf)
            }
        } else {
            resources?.updateConfiguration(conf, null)
        }
        return context
    }

    fun getSensorManager(): SensorManager? {
        if (sSensorManager == null) {
            sSensorManager = MainApplication.getMainContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        }

        return sSensorManager
    }

    /**
     * Reads the first line of cpu0's cpuinfo_max_freq file and parses it as an Int. A read failure
     * throws IOException to the caller.
     */
    @Throws(IOException::class)
    fun getCPUFreq(): Int {
        val cpuInfoMaxFreqFile = RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")
        val cpuInfoMaxFreqString = cpuInfoMaxFreqFile.readLine()
        cpuInfoMaxFreqFile.close()
        return Integer.parseInt(cpuInfoMaxFreqString)
    }

    fun getNrOfCPUs(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * Multiplies the processor count by the cpu0 maximum frequency. When the file cannot be read,
     * the fixed starting value 1468006 is used as the frequency instead.
     */
    fun getComputingPower(): Int {
        var cpuFreq = 1468006
        val nrOfCPUs = getNrOfCPUs()
        try {
            cpuFreq = getCPUFreq()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The product is an Int and can wrap. For example, 8 CPUs at 300000000 gives a negative
        // result, so the method returns only cpuFreq. With 8 CPUs at 1800000 it returns 14400000.
        val computingPower = nrOfCPUs * cpuFreq
        if (computingPower > 0) {
            return computingPower
        } else {
            return cpuFreq
        }
    }

    /**
     * The value is read from the engine configuration service under this key, with a default of
     * true.
     */
    private fun isChangeCallNotificationChannes(): Boolean {
        return ZangiEngine.getInstance().configurationService.getBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", true)
    }

    private fun setChangeCallNotificationChannes(value: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", value, true)
    }

    /**
     * Returns the cached NotificationManager, and on Android O and later first brings the app's
     * channels up to date with the preference flags. Each missing channel is created under a new
     * suffixed id after the previously stored id is deleted. When the SMS channel already exists,
     * each pending sound-and-vibrate change instead rebuilds that one channel using the current
     * user settings.
     */
    @SuppressLint("CommitPrefEdits")
    fun getNotificationManager(): NotificationManager? {
        val preferences = MainApplication.getMainContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        // All flags are read once, before any editor writes. So a flag set during this call is
        // only seen by the next call.
        val soundAndVibrateChange = preferences.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val soundAndVibrateChangeGroup = preferences.getBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val soundAndVibrateChangeCall = preferences.getBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val isExistSmsChanel = preferences.getBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
        val isExistOfflineSmsChanel = preferences.getBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
        val isExistForgroundChanel = preferences.getBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false)
        val isExistBackgroundChanel = preferences.getBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", false)
        val isExistBackMMissedCallChanel = preferences.getBoolean("MISSED_CALL_CHANEL_IS_EXIST", false)

        if (sNotifManager == null) {
            sNotifManager = MainApplication.getMainContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
        // Before O there are no channels, so the manager is returned without touching preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Android does not let an app change a channel's sound, vibration or importance once
            // it exists. To change them, a channel is deleted and recreated under a new id, and
            // the new id is then stored for notifications to use.
            if (!isExistForgroundChanel) {
                Log.e("NOTIFICATION_FOREGROUND", "create foreGround notification")
                val editor = preferences.edit()
                editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", true)
                // An empty stored id only means there was no previous channel.
                // deleteOldChanelWhenExist deletes nothing unless the manager returns a channel
                // for that id.
                deleteOldChanelWhenExist(preferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND", ""), sNotifManager)
                val timeSuffix = System.currentTimeMillis()
                val callInAppNotificationChanelId = IN_CALL_NOTIFICATION_FOR_GROUND + timeSuffix
                editor.putString("IN_CALL_NOTIFICATION_FOR_GROUND", callInAppNotificationChanelId)
                editor.apply()
                createNewChanell(callInAppNotificationChanelId, "Call Notification ForeGround", sNotifManager, NotificationManager.IMPORTANCE_LOW)
            }

            if (!isExistBackMMissedCallChanel) {
                val editor = preferences.edit()
                editor.putBoolean("MISSED_CALL_CHANEL_IS_EXIST", true)
                deleteOldChanelWhenExist(preferences.getString("MISSED_CALL_CHANEL_ID", ""), sNotifManager)
                val timeSuffix = System.currentTimeMillis()
                val missedNotificationChanelId = MISSESD_CALL_NOTIFICATION + timeSuffix

                editor.putString("MISSED_CALL_CHANEL_ID", missedNotificationChanelId)
                editor.apply()
                createNewChanell(missedNotificationChanelId, "Missed Call", sNotifManager, NotificationManager.IMPORTANCE_HIGH)
            }

            if (!isExistBackgroundChanel) {
                val editor = preferences.edit()
                editor.putBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", true)
                deleteOldChanelWhenExist(preferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", ""), sNotifManager)
                val timeSuffix = System.currentTimeMillis()
                val callBackInAppNotificationChanelId = IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND + timeSuffix
                editor.putString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", callBackInAppNotificationChanelId)
                editor.apply()
                createNewChanell(callBackInAppNotificationChanelId, "Call Notification Background", sNotifManager, NotificationManager.IMPORTANCE_HIGH)
            }

            // The offline channel is created muted. createNewChanell turns off lights and
            // vibration and gives it an empty sound when no call is active.
            if (!isExistOfflineSmsChanel) {
                val editor = preferences.edit()
                editor.putBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                val timeSuffix = System.currentTimeMillis()
                val offlineSmsNotificationChanelId = OFFLINE_SMS_NOTIFICATION + timeSuffix
                deleteOldChanelWhenExist(preferences.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", ""), sNotifManager)
                editor.putString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", offlineSmsNotificationChanelId)
                editor.apply()
                createNewChanell(offlineSmsNotificationChanelId, "Offline Message Notification", sNotifManager, NotificationManager.IMPORTANCE_LOW, true)
            }

            // The SMS, group and in-app call channels share one suffix and are always recreated
            // together. The change flags are not cleared in this branch, so any that are still
            // true are handled by the next call, which takes the else branch.
            if (!isExistSmsChanel) {
                val editor = preferences.edit()
                editor.putBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                val timeSuffix = System.currentTimeMillis()
                val smsNotificationChanelId = SMS_NOTIFICATION + timeSuffix
                val groupNotificationChanelId = GROUP_NOTIFICATION + timeSuffix
                val callInAppNotificationChanelId = IN_CALL_NOTIFICATION + timeSuffix

                val oldSMS_NOTIFICATION = preferences.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                val oldGROUP_NOTIFICATION = preferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                val oldIN_CALL_NOTIFICATION = preferences.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")

                deleteOldChanelWhenExist(oldSMS_NOTIFICATION, sNotifManager)
                deleteOldChanelWhenExist(oldGROUP_NOTIFICATION, sNotifManager)
                deleteOldChanelWhenExist(oldIN_CALL_NOTIFICATION, sNotifManager)

                editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsNotificationChanelId)
                editor.putString("GROUP_NOTIFICATION_CHANEL_ID", groupNotificationChanelId)
                editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", callInAppNotificationChanelId)

                editor.apply()
                var name = MainApplication.getMainContext().getString(R.string.sms_notifications_channel_name)
                createNewChanell(smsNotificationChanelId, name, sNotifManager, NotificationManager.IMPORTANCE_HIGH)
                name = MainApplication.getMainContext().getString(R.string.group_notifications_channel_name)
                createNewChanell(groupNotificationChanelId, name, sNotifManager, NotificationManager.IMPORTANCE_HIGH)
                name = MainApplication.getMainContext().getString(R.string.in_call_notifications_channel_name)
                createNewChanell(callInAppNotificationChanelId, name, sNotifManager, NotificationManager.IMPORTANCE_HIGH)
            } else {
                // Each change flag is reset to false in the same edit that stores the new id. A
                // change request is therefore handled once per time it is set.
                if (soundAndVibrateChange) {
                    val editor = preferences.edit()
                    editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val oldChanellId = preferences.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                    val oldChanell = sNotifManager?.getNotificationChannel(oldChanellId)
                    if (oldChanell != null) {
                        sNotifManager?.deleteNotificationChannel(oldChanell.id)
                    }
                    val timeSuffix = System.currentTimeMillis()
                    val smsNotificationChanelId = SMS_NOTIFICATION + timeSuffix
                    editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsNotificationChanelId)
                    editor.apply()
                    val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    // When quick chat is enabled, the SMS channel drops to default importance. The
                    // group and call channels stay at high importance.
                    var importantce = NotificationManager.IMPORTANCE_HIGH
                    if (com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false)) {
                        importantce = NotificationManager.IMPORTANCE_DEFAULT
                    }
                    val chanel = NotificationChannel(smsNotificationChanelId, MainApplication.getMainContext().getString(R.string.sms_notifications_channel_name), importantce)
                    // While a GSM or in-app call is active, vibration, lights and sound are left
                    // at the NotificationChannel defaults. The rebuilt channel then keeps those
                    // defaults until its change flag is set again.
                    if (!ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall() && !ZangiEngine.getInstance().getZangiMediaRoutingService().isInCall()) {
                        val isVibrate = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.MESSAGE_VIBRATE", true)
                        if (isVibrate) {
                            chanel.enableVibration(true)
                            // The first value is a delay and the rest alternate between vibrate
                            // and pause in milliseconds: wait 100, vibrate 200, pause 300, and so
                            // on, about 2800 ms in total.
                            val VIBRATE_PATTERN = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            chanel.vibrationPattern = VIBRATE_PATTERN
                        } else {
                            chanel.enableVibration(false)
                        }
                        val sound = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.MESSAGE_SOUND", true)
                        if (!sound) {
                            chanel.setSound(null, null)
                        } else {
                            chanel.enableLights(true)
                            chanel.lightColor = Color.BLUE
                            chanel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                        }
                    }
                    sNotifManager?.createNotificationChannel(chanel)
                }
                if (soundAndVibrateChangeGroup) {
                    val editor = preferences.edit()
                    editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val oldChanellId = preferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                    val oldChanell = sNotifManager?.getNotificationChannel(oldChanellId)
                    if (oldChanell != null) {
                        sNotifManager?.deleteNotificationChannel(oldChanell.id)
                    }
                    val timeSuffix = System.currentTimeMillis()
                    val groupNotificationChanelId = GROUP_NOTIFICATION + timeSuffix

                    editor.putString("GROUP_NOTIFICATION_CHANEL_ID", groupNotificationChanelId)
                    editor.apply()

                    val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val chanel = NotificationChannel(groupNotificationChanelId, MainApplication.getMainContext().getString(R.string.group_notifications_channel_name), NotificationManager.IMPORTANCE_HIGH)
                    if (!ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall() && !ZangiEngine.getInstance().getZangiMediaRoutingService().isInCall()) {
                        val isVibrate = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.GROUP_VIBRATE", true)
                        if (isVibrate) {
                            chanel.enableVibration(true)
                            val VIBRATE_PATTERN = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            chanel.vibrationPattern = VIBRATE_PATTERN
                        } else {
                            chanel.enableVibration(false)
                        }
                        val sound = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.GROUP_SOUND", true)
                        if (!sound) {
                            chanel.setSound(null, null)
                        } else {
                            chanel.enableLights(true)
                            chanel.lightColor = Color.BLUE
                            chanel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                        }
                    }
                    sNotifManager?.createNotificationChannel(chanel)
                }

                if (soundAndVibrateChangeCall) {
                    val editor = preferences.edit()
                    editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val oldChanellId = preferences.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")
                    val oldChanell = sNotifManager?.getNotificationChannel(oldChanellId)
                    if (oldChanell != null) {
                        sNotifManager?.deleteNotificationChannel(oldChanell.id)
                    }
                    val timeSuffix = System.currentTimeMillis()
                    val callNotificationChanelId = IN_CALL_NOTIFICATION + timeSuffix

                    editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", callNotificationChanelId)
                    editor.apply()

                    val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

                    val chanel = NotificationChannel(callNotificationChanelId, MainApplication.getMainContext().getString(R.string.in_call_notifications_channel_name), NotificationManager.IMPORTANCE_HIGH)

                    if (!ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall() && !ZangiEngine.getInstance().getZangiMediaRoutingService().isInCall()) {
                        val isVibrate = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.CALL_VIBRATE", true)
                        if (isVibrate) {
                            chanel.enableVibration(true)
                            val VIBRATE_PATTERN = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            chanel.vibrationPattern = VIBRATE_PATTERN
                        } else {
                            chanel.enableVibration(false)
                        }
                        val sound = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.CALL_SOUND", true)
                        if (!sound) {
                            chanel.setSound(null, null)
                        } else {
                            chanel.enableLights(true)
                            chanel.lightColor = Color.BLUE
                            chanel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                        }
                    }

                    // Only the rebuilt in-app call channel hides its content on the lock screen.
                    // The channel first created in the SMS branch keeps the default visibility.
                    chanel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                    sNotifManager?.createNotificationChannel(chanel)
                }
            }
        }
        return sNotifManager
    }

    /**
     * Uses the legacy activeNetworkInfo. It returns false when the connectivity manager or the
     * network info is null.
     */
    private fun getOldConnectionCheck(): Boolean {
        var isConnected = false
        val conMgr = connectivityManager
        if (conMgr != null) {
            val netInfo = conMgr.activeNetworkInfo
            if (netInfo != null && netInfo.isConnected) {
                isConnected = true
            }
        }
        return isConnected
    }

    /**
     * On N and later, a true cached flag answers immediately, and false falls back to the legacy
     * check. Calling getOldConnectionCheck reads connectivityManager, which registers the callback
     * that keeps the flag current from then on.
     */
    fun isNetworkConnected(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isConnected) {
                return true
            }
            return getOldConnectionCheck()
        }
        return getOldConnectionCheck()
    }

    /**
     * Reports background when the activity manager is missing, when the screen is off, when the
     * process list is null, or when this package is not in any foreground process's package list.
     */
    fun isAppInBackground(): Boolean {
        val activityManager = activityManager
        if (activityManager == null) {
            Log.e(TAG, "Activity manager is NULL")
            return true
        }

        if (!isDeviceScreenOn()) {
            return true
        }

        val foregroundAppPackages = HashSet<String>()

        val processes = activityManager!!.runningAppProcesses

        if (processes != null) {
            for (info in processes) {
                // Only processes at IMPORTANCE_FOREGROUND count. A visible but non-foreground
                // process still makes the app read as background.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foregroundAppPackages.addAll(Arrays.asList<String>(*info.pkgList))
                }
            }

            return !foregroundAppPackages.contains(MainApplication.getMainContext().packageName)
        }

        return true
    }

    fun isDeviceScreenOn(): Boolean {
        // isInteractive is used from API 21 on. A null power manager reads as screen off.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val powerManager = powerManager
            powerManager?.isInteractive == true
        } else {
            val powerManager = powerManager
            powerManager?.isScreenOn == true
        }
    }

    /**
     * Each call creates a new, separate lock named after the current time and acquires it with the
     * given timeout. No reference is kept, so only the timeout frees it. It returns false when the
     * power manager is null or the creation or acquire throws.
     */
    fun acquireFullWakeLock(timeout: Long): Boolean {
        try {
            val powerManager = powerManager
            if (powerManager != null) {
                val lockTitle = "" + System.currentTimeMillis()
                val wakeLock: WakeLock
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, lockTitle)
                else wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, lockTitle)

                // A newly created lock is not held yet, so this branch acquires and returns true.
                if (!wakeLock.isHeld) {
                    wakeLock.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in func acquirePartialWakeLock")
        }

        return false
    }

    /**
     * The lock is built and acquired the same way as in acquireFullWakeLock, with the same flags
     * for each API level. Each call again leaves an unreferenced lock that only its timeout
     * releases.
     */
    fun acquirePartialWakeLock(timeout: Long): Boolean {
        try {
            val powerManager = powerManager
            if (powerManager != null) {
                val lockTitle = "" + System.currentTimeMillis()
                val wakeLock: WakeLock
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, lockTitle)
                else wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, lockTitle)

                if (!wakeLock.isHeld) {
                    wakeLock.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in func acquirePartialWakeLock")
        }

        return false
    }

    /**
     * The default-network callback is registered only in the branch that fills the cache. After
     * the first successful lookup, no further callbacks are added.
     */
    val connectivityManager: ConnectivityManager?
        get() {
            if (sConnectivityManager == null) {
                val context = MainApplication.getMainContext()
                sConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Tracks the default network state for isNetworkConnected()
                    sConnectivityManager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                        // Besides setting the flag, a newly available network notifies
                        // ZFileWorkerManager through connectionChanged.
                        override fun onAvailable(network: Network) {
                            isConnected = true
                            ZFileWorkerManager.connectionChanged()
                        }

                        // Losing the default network only clears the flag. No connection change is
                        // reported to ZFileWorkerManager.
                        override fun onLost(network: Network) {
                            isConnected = false
                        }
                    })
                }
            }
            return sConnectivityManager
        }

    /**
     * Reads Build.CPU_ABI through reflection. Any exception is logged and turned into "unknown".
     */
    fun getABI(): String {
        try {
            val c = Build::class.java
            val getter = c.getField("CPU_ABI")
            return getter.get(null).toString()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            return "unknown"
        }
    }

    /**
     * Vibrates once for 500 ms, using VibrationEffect from O on. It does nothing when the vibrator
     * service is null.
     */
    fun vibrateDevice() {
        val vibratorService = vibratorManager

        val VIBRATE_DURATION = 500L

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibratorService?.vibrate(VIBRATE_DURATION)
        }
    }

    /**
     * Starts from the system default notification sound. If a notification is given, it switches
     * to the bundled R.raw.sms sound when the matching sound-type setting is false or no system
     * default exists.
     */
    private fun chooseNotificationType(notification: MsgNotification?): Uri? {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val messageChanell = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.MESSAGE_SOUND_TYPE", false)
        val groupChanell = com.zalrebex.project.core.utils.SoundVibrateHelperUtils.getSettings("com.zalrebex.project.GROUP_SOUND_TYPE", false)

        var sountUri = ringtoneUri

        // Falls back to the bundled sound when the system sound is not chosen or missing
        notification?.let {
            if (notification.isGroup) {
                if (!groupChanell || ringtoneUri == null) {
                    sountUri = Uri.parse("android.resource://" + MainApplication.getMainContext().packageName + "/" + R.raw.sms)
                }
            } else {
                if (!messageChanell || ringtoneUri == null) {
                    sountUri = Uri.parse("android.resource://" + MainApplication.getMainContext().packageName + "/" + R.raw.sms)
                }
            }
        }
        return sountUri
    }

    /**
     * Builds and registers a channel with the given id, name and importance. When muteSound is
     * true, it turns lights and vibration off and uses an all-zero vibration pattern. Otherwise it
     * uses blue lights and the shared nine-step vibration pattern.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNewChanell(chanelId: String, name: String, notifMgr: NotificationManager?, important: Int, muteSound: Boolean = false) {
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val chanel = NotificationChannel(chanelId, name, important)
        chanel.enableLights(!muteSound)
        chanel.lightColor = Color.BLUE
        chanel.enableVibration(!muteSound)
        if (!muteSound) {
            val VIBRATE_PATTERN = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            chanel.vibrationPattern = VIBRATE_PATTERN
        } else {
            val VIBRATE_PATTERN = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
            chanel.vibrationPattern = VIBRATE_PATTERN
        }
        // Sound is only set when no GSM or in-app call is active. During a call the channel keeps
        // the NotificationChannel default sound, even when muteSound is requested.
        if (!ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall() && !ZangiEngine.getInstance().getZangiMediaRoutingService().isInCall()) {
            if (!muteSound) {
                chanel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
            } else {
                chanel.setSound(Uri.parse(""), audioAttributes)
            }
        }
        notifMgr?.createNotificationChannel(chanel)
    }

    /**
     * Deletes by the id of the channel the manager returns, so an id with no registered channel is
     * ignored.
     */
    private fun deleteOldChanelWhenExist(oldChanellId: String?, notifMgr: NotificationManager?) {
        val oldChanell = notifMgr?.getNotificationChannel(oldChanellId)
        if (oldChanell != null) {
            notifMgr?.deleteNotificationChannel(oldChanell.id)
        }
    }

    /**
     * Deletes every channel whose id contains the key as a substring. For example,
     * "IN_CALL_NOTIFICATION_FOR_GROUND" matches both the foreground call channel and the
     * background call channel. The NOTIFICATION preferences are not changed, so their exist flags
     * and stored ids still refer to the deleted channels.
     */
    fun checkAllChannelsToDelete(containsKey: String) {
        if (sNotifManager == null) {
            sNotifManager = MainApplication.getMainContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
        val channels = sNotifManager?.notificationChannels
        if (channels != null && channels.size > 0) {
            for (channel in channels) {
                if (channel.id.contains(containsKey)) {
                    sNotifManager?.deleteNotificationChannel(channel.id)
                }
            }
        }
    }

    /**
     * Uses one fixed, unsuffixed id. The channel is created at low importance on first need and
     * then read back, so the returned object is the one the manager registered.
     */
    fun fileWorkerChannel(): NotificationChannel? {
        if (sNotifManager == null) {
            sNotifManager = MainApplication.getMainContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
        var notificationChannel = sNotifManager?.getNotificationChannel("File_Worker_Channel_1990")
        if (notificationChannel == null) {
            createNewChanell("File_Worker_Channel_1990", "File Worker", sNotifManager, NotificationManager.IMPORTANCE_LOW)
            notificationChannel = sNotifManager?.getNotificationChannel("File_Worker_Channel_1990")
        }
        return notificationChannel
    }
}
