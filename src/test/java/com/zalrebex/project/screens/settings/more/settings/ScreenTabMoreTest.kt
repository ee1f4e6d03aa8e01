/*
 * Robolectric tests for the More tab of HomeActivity (ScreenTabMore), run against the HTTP server
 * that the rule holds. Before each test, register() stores the account number, turns decryption
 * back on and drops the profile service's cached profile. Each test calls open() to build
 * HomeActivity and select the tab, taps rows through tap(), and checks what the tap started by
 * reading intents from the application's started-activity queue with next(). The configuration and
 * Engine services are shared with the app, so values a test puts there change what the tab shows.
 * The server is seeded with put and polled with await.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.WhyZangiFragmentActivity
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.WebPageActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ScreenTabMoreTest {
    @get:Rule
    val server = ReplacementServerRule()

    /**
     * A getter, so each access reads the application Robolectric created for the current test
     * rather than one kept from an earlier test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The same configuration instance the screens read: storing an email here makes the next
     * open() show it in place of the number.
     */
    private val config = ZangiConfigurationService.getInstance()
    private lateinit var homeController: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity
    private lateinit var more: ScreenTabMore

    @Before
    fun register() {
        // Every test runs as account 37411. The tab shows it as "+37411", and the server paths
        // /profiles/37411 and /files/avatars/37411 use it. It is set again each time because the
        // virtual-number test stores an empty number.
        config.putString(AppUserManager.NUMBER_KEY, "37411", true)
        // Each test starts with decryption on, whatever an earlier test such as debugRows left
        // set.
        CryptManager.setTurnOffDecryption(false)
        // Clears the private myProfile field by reflection so the profile must be loaded again.
        // While it is null, the personal-messages row starts nothing, as rowsOpenTheirScreens
        // checks before it refreshes the profile.
        ZangiProfileServiceImpl::class.java.getDeclaredField("myProfile").apply { isAccessible = true }.set(Engine.getInstance().getZangiProfileService(), null)
    }

    private fun open() {
        // setup() takes the activity through create, start, resume and visible, so its tabs and
        // fragments exist.
        homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = homeController.get()
        // Finds the More tab by the fragment class paired with it in HomeActivity.TABS, not by a
        // fixed position. The !! makes the test fail at once if no tab has that class.
        home.findViewById<TabLayout>(R.id.home_tabs).getTabAt(HomeActivity.TABS.indexOfFirst { it.second == ScreenTabMore::class.java })!!.select()
        // Runs the posted tab-selection work so that the fragment is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        more = home.supportFragmentManager.fragments.first { it is ScreenTabMore } as ScreenTabMore
        // Drains the started-activity queue, so the first next() after a tap returns the intent
        // that tap started.
        while (next() != null) { } // what the other tab started
    }

    private fun view() = more.requireView() as ScreenTabMoreItem

    private fun adapter() = view().screenRecycler.adapter as ScreenTabAdapter

    /** Taps the row with this label, as the list binds it. */
    private fun tap(label: String): ScreenTabItem {
        val adapter = adapter()
        // A new holder is bound by hand, so rows can be clicked without laying out the
        // RecyclerView.
        val holder = adapter.createViewHolder(view().screenRecycler, 0)
        // The row is found by its text. A label missing from the list gives index -1.
        adapter.bindViewHolder(holder, adapter.items.indexOfFirst { it.text == label })
        // Clicks the holder's item view, which runs the listener the adapter set while binding.
        holder.item.performClick()
        // Runs work the click posted, such as fragment transactions and dialogs, before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle()
        return holder.item
    }

    private fun tap(labelRes: Int) = tap(context.getString(labelRes))

    /**
     * Takes one started intent off the application's queue and returns null once the queue is
     * empty; the drain in open() relies on that null.
     */
    private fun next() = shadowOf(context as android.app.Application).nextStartedActivity

    @Test
    fun listShowsTheRowsTheAccountMyNameAndMyAvatar() {
        // An 8×8 PNG. Its width is checked later to prove that the avatar shown is the one served
        // from the server.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stored under the same key the profile's "img" names, so loading the profile leads to
        // this file.
        server.put("/files/avatars/37411", png.toByteArray())
        server.put("/profiles/37411", """{"key":"37411","firstName":"Ann","lastName":"Lee","img":"avatars/37411","state":1}""".toByteArray())
        open()
        val s = { id: Int -> context.getString(id) }
        // The whole row order, including the literal debug rows and a row labelled with the server
        // URL.
        assertEquals(listOf(s(R.string.title_invite_to_zangi), s(R.string.web_desk_text), s(R.string.low_bandwidch_mode_title),
            s(R.string.title_balance_more), s(R.string.virtual_number), s(R.string.personal_messages), s(R.string.stickers_store_text),
            s(R.string.chat_settings), s(R.string.privacy_settings), s(R.string.notification_settings), s(R.string.data_storage),
            s(R.string.font_scale_size_alert_title), s(R.string.zangi_language), s(R.string.my_free_Roamings), s(R.string.servics),
            "Encryption turnOff", "Encryption turnOn", s(R.string.why_zangi_title), s(R.string.faq_title), s(R.string.how_to_use_zangi_text),
            s(R.string.appearance), "Functionality Switcher", ZangiHTTPServices.getInstance().serverUrl, "send_logs", "remove_logs", "Debug Version"),
            adapter().items.map { it.text })
        // With no email stored, the account line shows the number with a leading plus.
        assertEquals("+37411", view().findViewById<TextView>(R.id.account).text)
        // The name fills in only after the profile request returns, so the test polls rather than
        // asserting at once.
        server.await { view().findViewById<TextView>(R.id.account_id).text == "Ann Lee" }
        // Width 8 matches the served PNG, so the avatar was decoded from it and is not a
        // placeholder.
        assertEquals(8, (view().getUserAvatarImageView().drawable as BitmapDrawable).bitmap.width)

        config.putString(AppUserManager.EMAIL_KEY, "ann@example.com", true)
        open()
        // A fresh open() rebuilds the tab, which now prefers the stored email over the number.
        assertEquals("ann@example.com", view().findViewById<TextView>(R.id.account).text)
    }

    @Test
    fun rowsOpenTheirScreens() {
        open()
        // Rows that open BaseFragmentActivity. The intent names the fragment to show in the
        // FRAGMENT_CLASS extra.
        val fragments = mapOf(R.string.web_desk_text to WebDeskFragment::class.java, R.string.low_bandwidch_mode_title to LowDataUsageFragment::class.java,
            R.string.chat_settings to ChatSettingsFragment::class.java, R.string.privacy_settings to PrivacySettingsFragment::class.java,
            R.string.notification_settings to NotificationSettingsFragment::class.java, R.string.zangi_language to ChooseLanguageFragment::class.java,
            R.string.my_free_Roamings to ScreenMyRoamings::class.java, R.string.servics to ServicesFragment::class.java,
            R.string.how_to_use_zangi_text to HowToUseAppFragment::class.java)
        for ((label, fragment) in fragments) {
            tap(label)
            assertEquals(fragment.name, next().getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        }
        // The debug rows have literal labels, and the server row is labelled with the current
        // server URL.
        tap("Functionality Switcher")
        assertEquals(AppFunctionalitySwitcher::class.java.name, next().getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        tap(ZangiHTTPServices.getInstance().serverUrl)
        assertEquals(ServerFragment::class.java.name, next().getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        // Rows that start their own activity, checked by the intent's component class.
        val activities = mapOf(R.string.title_balance_more to BuyCreditActivity::class.java, R.string.data_storage to DataStorageActivity::class.java,
            R.string.why_zangi_title to WhyZangiFragmentActivity::class.java, R.string.appearance to AppearanceActivity::class.java)
        for ((label, activity) in activities) {
            tap(label)
            assertEquals(activity.name, next().component!!.className)
        }
        tap(R.string.faq_title)
        // FAQ is opened as a URL intent, checked through its data string.
        assertEquals("http://localhost:8085/app/faq", next().dataString)
        tap(R.string.title_invite_to_zangi)
        // Invite wraps its share intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, next().action)
        tap(R.string.personal_messages)
        // With no profile loaded, personal messages starts nothing.
        assertNull(next())
        // A profile with only its key is enough to make myProfile non-null after the refresh.
        server.put("/profiles/37411", """{"key":"37411"}""".toByteArray())
        Engine.getInstance().getZangiProfileService().refreshMyProfile()
        server.await { Engine.getInstance().getZangiProfileService().myProfile != null }
        tap(R.string.personal_messages)
        // Once the profile is loaded, the row opens a chat whose c_jid extra is the user's own
        // number.
        assertEquals("37411", next().getStringExtra("com.zalrebex.project.c_jid"))
    }

    @Test
    fun virtualNumberOpensThePageWithTheServersTokenOrShowsTheServerError() {
        open()
        tap(R.string.virtual_number)
        var page: Intent? = null
        // The page opens only after the token request returns, so the test polls and keeps the
        // first intent it sees.
        server.await { next()?.let { page = it }; page != null }
        assertEquals(WebPageActivity::class.java.name, page!!.component!!.className)
        // The URL must be the server base, then /api/dids/37411/, then a 36-character UUID token
        // such as the one the server issues per number.
        assertTrue(page!!.getStringExtra("url")!!.matches(Regex(Regex.escape(server.server.url()) + "/api/dids/37411/[0-9a-f-]{36}")))

        // With an empty number no token comes back, and the tab shows the not-connected toast
        // instead.
        config.putString(AppUserManager.NUMBER_KEY, "", true)
        tap(R.string.virtual_number)
        server.await { ShadowToast.getTextOfLatestToast() == context.getString(R.string.not_connected_server_error) }
    }

    @Test
    fun stickersWaitForTheStoragePermission() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS) // the contacts tab asks for none
        open()
        tap(R.string.stickers_store_text)
        // The permission request the tap made, recorded by the shadow of the home activity.
        val asked = shadowOf(home).lastRequestedPermission
        // Robolectric records a permission request as a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().action)
        shadowOf(context as android.app.Application).grantPermissions(*asked.requestedPermissions)
        // IntArray(n) is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every requested
        // permission is reported as granted.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The sticker store starts only after that result is delivered.
        assertEquals(StickersTabActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun textSizeIsStoredAndTheScreensUseIt() {
        open()
        tap(R.string.font_scale_size_alert_title)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(1.15f, config.getFloat("FONT_SCALE_SIZE", 0f))
        // A newly built HomeActivity applies the stored value as its configuration's fontScale.
        assertEquals(1.15f, Robolectric.buildActivity(HomeActivity::class.java).setup().get().resources.configuration.fontScale)
    }

    @Test
    fun lowDataUsageSwitchStoresTheModeAndTheTabReloadsIt() {
        open()
        tap(R.string.low_bandwidch_mode_title)
        // Builds the screen from the intent the row started, so it shows the fragment that the
        // intent names.
        val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java, next()).setup().get()
        // The switch is the first child of the fragment's root view.
        val switch = (screen.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ViewGroup).getChildAt(0) as SwitchCompat
        assertFalse(switch.isChecked)
        switch.performClick()
        // Pausing and resuming the home activity makes the tab read the stored mode again.
        homeController.pause().resume()
        assertEquals(true, more.getLowBandwidthSettings())
    }

    @Test
    fun voipBlockingSwitchesLowBandwidthModeOff() {
        val storage = Engine.getInstance().getStorageService()
        // Both modes start on, so the test can see one of them being turned off.
        storage.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, "true")
        storage.setSettings(Constants.TURN_ON_VOIP_BLOCKING, "true")
        open()
        // Calls the click handler directly: the bypass row is not among the listed rows, and the
        // view argument is null.
        more.itemOnClick(context.getString(R.string.bypass_voip_blocking_title), null)
        // Default true, so a false result means false was stored.
        assertFalse(storage.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, true))
        // Default false, so true means VoIP blocking stayed on.
        assertTrue(storage.getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false))
    }

    @Test
    fun debugRows() {
        open()
        tap("Encryption turnOff")
        assertTrue(CryptManager.isDecryptionTurnedOff)
        tap("Encryption turnOn")
        assertFalse(CryptManager.isDecryptionTurnedOff)

        tap("remove_logs")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Writes a log line, so there is a log to send.
        Log.i("test", "a line of today's log")
        tap("send_logs")
        // The upload result is shown as an AlertDialog message once the request finishes.
        server.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "log uploaded successfully to amazon" }
        // The server records the upload as a document message from 37411, with an empty "to".
        assertTrue(server.server.account.messages.any { it["from"] == "37411" && it["type"] == "document" && it["to"] == "" })
    }
}
