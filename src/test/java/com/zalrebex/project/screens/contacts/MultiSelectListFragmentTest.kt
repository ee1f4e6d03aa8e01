/*
 * Drives MultiSelectListFragment through BaseFragmentActivity for each selection mode, against the
 * replacement server and the fixed address book. setUp installs the device contacts and waits
 * until ContactsManager has loaded them, so every test sees Ann then Bob; list positions in the
 * tests follow that order, one row per number. Each test opens the screen with open, selects rows
 * with tap and finishes with done, which waits for the fragment's background task before the
 * asserts read local or server state.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class MultiSelectListFragmentTest {
    @get:Rule
    val server = ReplacementServerRule()

    private val blockService get() = Engine.getInstance().zangiBlockContactService

    @Before
    fun setUp() {
        DeviceContacts.install()
        ContactsManager.loadOrInportContacts()
        // Loading is asynchronous; without the wait the list could open empty.
        server.await { ContactsManager.contacts.value!!.isNotEmpty() }
        ConversationManager.currentConversation = null
    }

    private fun open(type: MultySelectType): MultiSelectListFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, MultiSelectListFragment::class.java.name)
            .putExtra(BaseFragmentActivity.ARGUMENTS, MultiSelectListFragment.arguments(type))
        // setup runs the activity to resumed, so the fragment is attached and its view exists;
        // fragments[0] assumes it is the only fragment.
        return Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
            .supportFragmentManager.fragments[0] as MultiSelectListFragment
    }

    private fun MultiSelectListFragment.tap(vararg positions: Int) {
        val list = requireView().findViewById<ListView>(R.id.multi_select_list)
        // Each click toggles the row at that position, so tapping a selected row deselects it.
        positions.forEach { list.performItemClick(null, it, 0) }
    }

    private fun MultiSelectListFragment.done(): MultiSelectListFragment {
        actionButton!!.performClick()
        // The action starts doneAsyncTask, and results must not be read before it reaches
        // FINISHED.
        server.await { doneAsyncTask!!.status == AsyncTask.Status.FINISHED }
        return this
    }

    private fun blocked() = blockService.allBlockNumbers.map { it.blockedNumber }.toSet()

    @Test
    fun blockingLeavesBlockedExactlyTheSelectedNumbersHereAndOnTheServer() {
        blockService.blockContactNumber(listOf("15550101", "37499000000"), "1")
        val screen = open(MultySelectType.BLOCK_CONTACTS)
        // Rows are Ann's number, Bob's two numbers, then the blocked number that is in no contact;
        // the two blocked ones start selected.
        assertEquals(listOf(true, false, false, true), screen.multiSelectArrayList!!.map { it.isSelected })
        // as many selected as blocked: all are unblocked, then the selection blocked
        screen.tap(3, 1)
        assertTrue(screen.done().requireActivity().isFinishing)
        assertEquals(setOf("15550101", "1550202"), blocked())
        assertEquals(blocked(), server.server.block.blocked(DeviceContacts.USER))
        // fewer selected than blocked: only those no longer selected are unblocked
        open(MultySelectType.BLOCK_CONTACTS).apply { tap(0) }.done()
        assertEquals(setOf("1550202"), blocked())
        assertEquals(blocked(), server.server.block.blocked(DeviceContacts.USER))
    }

    @Test
    fun favouritesAreAddedAndRemoved() {
        open(MultySelectType.FAVORITE).apply { tap(1) }.done()
        // Destructuring expects the two contacts in Ann, Bob order.
        val (ann, bob) = ContactsManager.contacts.value!!
        assertEquals(listOf(false, true), listOf(ContactsManager.isFavorite(ann), ContactsManager.isFavorite(bob)))
        val remove = open(MultySelectType.REMOVE_FROM_FAVORITE)
        // Only favourites are listed here, so Bob is at position 0.
        assertEquals(listOf(bob), remove.multiSelectArrayList!!.map { it.contact })
        remove.apply { tap(0) }.done()
        assertFalse(ContactsManager.isFavorite(bob))
    }

    @Test
    fun inviteSendsTheInviteTextToTheSelectedNumbers() {
        val screen = open(MultySelectType.INVITE)
        screen.tap(0, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        screen.done()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // Recipients are joined with semicolons in selection order.
        assertEquals("smsto:+1 555 0101;+44 20 7946 0000", intent.dataString)
        assertEquals("Let's talk on Messenger: http://localhost:8085/app", intent.getStringExtra("sms_body"))
    }

    @Test
    fun callParticipantsNeedTheMinimumCount() {
        val screen = open(MultySelectType.ADD_CALL_PARTICIPANTS)
        screen.tap(0)
        // Clicked directly rather than with done, to check the busy state while the task runs.
        screen.actionButton!!.performClick()
        assertEquals(View.VISIBLE, screen.progressLayout!!.visibility)
        assertFalse(screen.actionButton!!.isEnabled)
        server.await { screen.doneAsyncTask!!.status == AsyncTask.Status.FINISHED }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Select at least 2 contacts.", alert.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(View.GONE, screen.progressLayout!!.visibility)
        assertTrue(screen.actionButton!!.isEnabled)
        assertFalse(screen.requireActivity().isFinishing)

        // A second contact meets the minimum and the screen closes.
        screen.tap(2)
        assertTrue(screen.done().requireActivity().isFinishing)
    }

    @Test
    fun aContactIsForwardedToTheOpenConversation() {
        // CONTACT_FORWARD sends to the current conversation, which setUp resets to null.
        ConversationManager.currentConversation = Conversation("15550303", null, false, "15550303", "Cleo")
        open(MultySelectType.CONTACT_FORWARD).apply { tap(0) }.done()
        server.await { server.server.account.messages.isNotEmpty() }
        val message = server.server.account.messages[0]
        assertEquals(listOf("contact", "15550303", "+1 555 0101", "Ann"),
            listOf("type", "to", "contactNumber", "displayName").map { message[it] })
    }
}
