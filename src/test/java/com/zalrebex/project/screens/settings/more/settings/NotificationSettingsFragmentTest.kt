/*
 * Exercises NotificationSettingsFragment inside BaseFragmentActivity: each test clicks rows or
 * flips switches, then reads the stored settings, the NOTIFICATION preferences that flag changed
 * channels, and the replacement server's account state. The @Before step stores user number 37411
 * so server-side settings are recorded under it, and builds the activity to resumed so the
 * fragment's view is ready. Clicks idle the main looper so posted work has run before the asserts.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsFragmentTest {
    @get:Rule
    val server = ReplacementServerRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The NOTIFICATION file holds the current message channel id and a change flag per
     * notification kind.
     */
    private val flags get() = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
    private lateinit var view: View

    @Before
    fun open() {
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37411", true)
        val intent = Intent(context, BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, NotificationSettingsFragment::class.java.name)
        // The fragment is the only one added, so index 0 finds it.
        view = Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
            .supportFragmentManager.fragments[0].requireView()
    }

    private fun click(id: Int) {
        view.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun switch(id: Int) = view.findViewById<SwitchCompat>(id)

    private fun setting(key: String) = SoundVibrateHelperUtils.getSettings(key, true)

    /** The manager the app made its channels with. */
    private fun channels() = SystemServiceManager.getNotificationManager()!!

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun switchesAndRowsStoreTheirKeysAndTheHomeScreenRebuildsTheChangedChannel() {
        // The app has already made a message channel and stored its id.
        val started = flags.getString("SMS_NOTIFICATION_CHANEL_ID", null)
        assertNotNull(channels().getNotificationChannel(started))
        // Turning message sound off raises the message change flag.
        click(R.id.message_inapp_sound_layout)
        assertFalse(setting("com.zalrebex.project.MESSAGE_SOUND"))
        assertTrue(flags.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false))
        // The clock moves on before HomeActivity starts, which rebuilds the flagged channel under
        // a new id without sound.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val rebuilt = flags.getString("SMS_NOTIFICATION_CHANEL_ID", null)
        assertNotEquals(started, rebuilt)
        assertNull(channels().getNotificationChannel(rebuilt).sound)
        // Group settings were untouched, so the group flag stays clear.
        assertFalse(flags.getBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false))

        // Setting isChecked directly, without a click, must store the value and raise the group
        // flag too.
        switch(R.id.check_box_group_inapp_vibrate_status).isChecked = false
        assertFalse(setting("com.zalrebex.project.GROUP_VIBRATE"))
        assertTrue(flags.getBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false))

        // Call vibration has its own in-app change flag.
        click(R.id.call_inapp_vibrate_layout)
        assertFalse(setting("com.zalrebex.project.CALL_VIBRATE"))
        assertTrue(flags.getBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false))

        click(R.id.chat_in_app_sounds)
        assertFalse(setting("com.zalrebex.project.CHAT_SOUND"))
    }

    @Test
    fun previewsAndQuickChatFollowEachOtherAndQuickChatSendsTheStatus() {
        // Preview off, then quick chat on: enabling quick chat turns preview back on and reports
        // the status to the server.
        click(R.id.show_preview_layout)
        assertFalse(setting("com.zalrebex.project.SHOW_PREVIEW"))
        click(R.id.show_quick_chat_dialog)
        assertTrue(switch(R.id.check_box_show_preview_status).isChecked)
        assertTrue(setting("com.zalrebex.project.SHOW_PREVIEW"))
        assertTrue(setting(Constants.QUICK_CHAT_ENABLE))
        server.await { server.server.account.quickChat["37411"] == true }

        // Turning preview off again also turns quick chat off.
        click(R.id.show_preview_layout)
        assertFalse(switch(R.id.check_box_quick_dialog).isChecked)
        assertFalse(setting(Constants.QUICK_CHAT_ENABLE))
    }

    @Test
    fun soundTypeDialogsStoreTheChoiceAndShowItInTheLabel() {
        click(R.id.call_sound_layout)
        // The call sound dialog opens with item 1 checked; picking item 0 stores false and the
        // label shows the titel_zangi string.
        assertEquals(1, dialog().listView.checkedItemPosition)
        dialog().listView.performItemClick(null, 0, 0)
        assertFalse(setting("com.zalrebex.project.CALL_SOUND_TYPE"))
        assertEquals(context.getString(R.string.titel_zangi), view.findViewById<TextView>(R.id.choosen_callsound_text).text)

        click(R.id.message_sound_layout)
        // Changing the message sound type also raises the message change flag.
        dialog().listView.performItemClick(null, 0, 0)
        assertFalse(setting("com.zalrebex.project.MESSAGE_SOUND_TYPE"))
        assertTrue(flags.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false))

        click(R.id.group_sound_layout)
        // Item 1 stores true and shows the phone default label.
        dialog().listView.performItemClick(null, 1, 1)
        assertTrue(setting("com.zalrebex.project.GROUP_SOUND_TYPE"))
        assertEquals(context.getString(R.string.phone_default_text), view.findViewById<TextView>(R.id.choosen_groupsound_text).text)
    }

    @Test
    fun joinRowStoresLocallyAndTellsTheServer() {
        // Join notifications start enabled; one click turns them off here and on the server.
        assertTrue(switch(R.id.check_box_join_notification).isChecked)
        click(R.id.show_join_notification)
        assertFalse(setting(Constants.JOIN_PUSH))
        server.await { server.server.account.joinSettings["37411"] == false }
    }

    @Test
    fun resetRestoresTheDefaults() {
        // Several settings are moved off their defaults first: message vibrate, quick chat and the
        // call sound type.
        click(R.id.message_inapp_vibrate_layout)
        click(R.id.show_quick_chat_dialog)
        server.await { server.server.account.quickChat["37411"] == true }
        click(R.id.call_sound_layout)
        dialog().listView.performItemClick(null, 0, 0)

        click(R.id.reset_notification_layout)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper is idled after confirming so the reset's posted work has run.
        shadowOf(Looper.getMainLooper()).idle()

        // Defaults: vibrate and join on, quick chat off, message sound type false, call sound type
        // true with the phone default label.
        assertTrue(setting("com.zalrebex.project.MESSAGE_VIBRATE"))
        assertTrue(switch(R.id.check_box_message_inapp_vibrate_status).isChecked)
        assertFalse(setting(Constants.QUICK_CHAT_ENABLE))
        assertFalse(setting("com.zalrebex.project.MESSAGE_SOUND_TYPE"))
        assertTrue(setting("com.zalrebex.project.CALL_SOUND_TYPE"))
        assertEquals(context.getString(R.string.phone_default_text), view.findViewById<TextView>(R.id.choosen_callsound_text).text)
        assertTrue(setting(Constants.JOIN_PUSH))
        // The server also ends with join on and quick chat off for 37411.
        server.await { server.server.account.joinSettings["37411"] == true && server.server.account.quickChat["37411"] == false }
    }
}
