/*
 * Tests the contacts tab and the contact info screen over the device contacts DeviceContacts
 * installs before each test: the tests expect Ann, with one number 15550101, and Bob, with the
 * numbers 1550202 and 442079460000. Helpers open HomeActivity and wait until ContactsManager has
 * loaded, click a row to open ContactInfoFragmentView from the started intent, and drive the
 * preview dialog and the message button. Stored preview values are read back through
 * NotificationManager.getPreviewStatus per number, with null meaning default.
 */
package com.zalrebex.project.screens.contacts

import android.content.DialogInterface
import android.os.Looper
import android.view.MenuInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.EmptyActivity
import com.zalrebex.project.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val server = ReplacementServerRule()

    @Before
    fun setUp() = DeviceContacts.install()

    /**
     * Pops the next activity the application was asked to start.
     */
    private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun contactsTab(): ScreenTabContacts {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Contacts load off the calling thread, so the tab is only usable once the list is
        // non-empty.
        server.await { ContactsManager.contacts.value!!.isNotEmpty() }
        return home.supportFragmentManager.fragments[0] as ScreenTabContacts
    }

    private fun openContact(position: Int): ContactInfoFragmentView {
        (contactsTab().requireView() as ListView).performItemClick(null, position, 0)
        // Builds the activity from the intent the row click started; its first fragment is the
        // info screen.
        return Robolectric.buildActivity(BaseFragmentActivity::class.java, next()).setup().get()
            .supportFragmentManager.fragments[0] as ContactInfoFragmentView
    }

    /**
     * The second child of the preview row holds the current setting's text.
     */
    private fun ContactInfoFragmentView.description() = (notificationPreviewLayout!!.getChildAt(1) as TextView).text.toString()

    private fun ContactInfoFragmentView.choosePreview(label: String) {
        notificationPreviewLayout!!.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the dialog row by its label, so the tests don't depend on the row order.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == label }, 0)
    }

    private fun ContactInfoFragmentView.message() {
        requireView().findViewById<View>(R.id.message_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theTabListsTheDeviceContactsAndItsMenuOpensTheMultiSelections() {
        val tab = contactsTab()
        val list = tab.requireView() as ListView
        // Rows come in name order from the device contacts.
        assertEquals(listOf("Ann", "Bob"), (0 until list.count).map { list.adapter.getItem(it) })
        val menu = RoboMenu(tab.requireContext())
        tab.onCreateOptionsMenu(menu, MenuInflater(tab.requireContext()))
        // Selects each menu item in turn and reads the type argument of the activity it starts.
        val types = (0 until menu.size()).map {
            tab.onOptionsItemSelected(menu.getItem(it))
            next().getBundleExtra(BaseFragmentActivity.ARGUMENTS)!!.getString(MultiSelectListFragment.TYPE)
        }
        // Every MultySelectType in enum order except CONTACT_FORWARD, which belongs to the
        // conversation screen.
        assertEquals(MultySelectType.values().map { it.name } - MultySelectType.CONTACT_FORWARD.name, types)
    }

    @Test
    fun previewOnOffAndDefaultAreStoredForEveryNumberAndShown() {
        val bob = openContact(1)
        val numbers = listOf("1550202", "442079460000")
        // One value per Bob number: false, true, or null for default.
        fun stored() = numbers.map { NotificationManager().getPreviewStatus(it) }
        // Waited on because the description is filled in after the screen opens.
        server.await { bob.description() == "Default (On)" }
        bob.choosePreview("Off")
        // Each choice is stored for every number the contact has, not only the first.
        server.await { stored() == listOf(false, false) }
        assertEquals("Off", bob.description())
        bob.choosePreview("On")
        server.await { stored() == listOf(true, true) }
        assertEquals("On", bob.description())
        bob.choosePreview("Default (On)")
        server.await { stored() == listOf(null, null) }
        assertEquals("Default (On)", bob.description())

        // With the global preview setting off, the default label reads "Default (Off)".
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.SHOW_PREVIEW", "false")
        assertEquals("Default (Off)", bob.checkNotificationIsOn())
    }

    @Test
    fun messageOpensTheConversationOfTheOnlyNumberOrOfTheNumberPicked() {
        // Ann has one number, so messaging goes straight to the conversation screen with that
        // number handed over.
        openContact(0).message()
        assertEquals(EmptyActivity::class.java.name, next().component!!.className)
        assertEquals("15550101", ConversationManager.transferConversation!!.conversationJid)
        assertEquals("Ann", ConversationManager.transferConversation!!.displayName)

        // Bob has two numbers, so messaging shows a bottom sheet of them first.
        openContact(1).message()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as ListView
        // Position 2 in the sheet's list is expected to be 442079460000, which becomes the
        // conversation's jid.
        list.performItemClick(null, 2, 0)
        assertEquals("442079460000", next().getStringExtra("com.zalrebex.project.c_jid"))
        assertEquals("Bob", ConversationManager.transferConversation!!.displayName)
    }
}
