/*
 * Tests EmptyActivity as the conversation screen: which conversation it opens, where back leads,
 * and what its first menu item starts. The conversation comes from, in rising precedence, the
 * c_jid extra, a MsgNotification under NOTIFY_UNREAD_MSG, and
 * ConversationManager.transferConversation. reset clears transferConversation and Engine's
 * mainActivity because both are static state that would carry over into the next test.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    /**
     * The jid extra shared by the tests; opening copies it, so it is never changed.
     */
    private val jid = Intent().putExtra("com.zalrebex.project.c_jid", "15550101")

    @Before
    fun reset() {
        ConversationManager.transferConversation = null
        Engine.getInstance().mainActivity = null
    }

    private fun open(intent: Intent): EmptyActivity {
        // Copies the intent and retargets it to EmptyActivity, keeping all its extras.
        val activity = Robolectric.buildActivity(EmptyActivity::class.java,
            Intent(intent).setClass(RuntimeEnvironment.getApplication(), EmptyActivity::class.java)).setup().get()
        // Runs work posted to the main looper, so the toolbar title is set before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun EmptyActivity.toolbar() = findViewById<Toolbar>(R.id.toolbar)

    /**
     * Pops the next activity the application was asked to start, so each call returns a newer
     * request.
     */
    private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun opensTheConversationOfTheJidExtra() {
        assertEquals("15550101", open(jid).toolbar().title)
        assertEquals("15550101", ConversationManager.currentConversation!!.conversationJid)
    }

    @Test
    fun aNotificationsJidWinsOverTheExtraAndAHandedOverConversationOverBoth() {
        val notification = MsgNotification().apply { jid = "15550303"; displayName = "Cleo"; isGroup = true }
        // Holds both the plain jid extra and a notification; the notification's jid and group flag
        // win.
        val intent = Intent(jid).putExtra(Constants.NOTIFY_UNREAD_MSG, notification)
        assertEquals("Cleo", open(intent).toolbar().title)
        assertEquals("15550303", ConversationManager.currentConversation!!.conversationJid)
        assertTrue(ConversationManager.currentConversation!!.isGroup())

        // A handed-over conversation beats both extras and is cleared once it has been used.
        ConversationManager.transferConversation = Conversation("15550404", null, false, "15550404", null)
        assertEquals("15550404", open(intent).toolbar().title)
        assertNull(ConversationManager.transferConversation)
    }

    @Test
    fun backFromALoneConversationGoesHomeOrToTheLauncherWhenTheMainScreenIsGone() {
        val alone = open(jid)
        alone.onBackPressed()
        // With no main screen alive, back starts MainActivity and finishes the conversation.
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        assertTrue(alone.isFinishing)

        // A live HomeActivity makes back start HomeActivity instead, and the old home instance is
        // finishing.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        open(jid).onBackPressed()
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun shareContactOpensTheForwardList() {
        val menu = open(jid).toolbar().menu
        // The first toolbar item is share contact.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        val intent = next()
        // The forward list opens through BaseFragmentActivity, named by class, with
        // CONTACT_FORWARD as its type argument.
        assertEquals(MultiSelectListFragment::class.java.name, intent.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        assertEquals(MultySelectType.CONTACT_FORWARD.name,
            intent.getBundleExtra(BaseFragmentActivity.ARGUMENTS)!!.getString(MultiSelectListFragment.TYPE))
    }
}
