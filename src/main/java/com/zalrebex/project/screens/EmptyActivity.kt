/*
 * Hosts a single conversation screen inside a bare FrameLayout and decides where the user lands
 * after leaving it. onCreate opens a conversation through ConversationManager, trying a
 * handed-over conversation first, then a notification parcel, then a plain jid extra, and
 * otherwise opening with null. onBackPressed pops fragments while more than one back-stack entry
 * exists. On the last one it starts MainActivity or a fresh HomeActivity and finishes itself. The
 * static weak reference lets other code reach the live instance without keeping it in memory.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.ConversationView
import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {

    companion object {
        /**
         * Set in onCreate; because it is weak, a destroyed activity can still be garbage-collected
         * while this field points at it.
         */
        var sInstance: WeakReference<EmptyActivity>? = null
    }


    override fun onBackPressed() {
        // Back-stack entries, not the fragment count, decide whether this is an in-screen pop or
        // leaving the activity.
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            // When the conversation screen is closed, return to the home screen (or the main activity if it is gone)
            var intent: Intent? = null
            // Three fragment layouts count as a conversation screen: one ConversationView alone,
            // an "ImageCache" fragment followed by a ConversationView, or two fragments where
            // either is a ConversationView; the second layout is also covered by the third test.
            if (supportFragmentManager.fragments.size == 1) {
                if (supportFragmentManager.fragments[0] is ConversationView) {
                    // A null main activity in Engine means the app's main screen must be rebuilt
                    // from MainActivity rather than HomeActivity.
                    if (Engine.getInstance().mainActivity == null) {
                        intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    } else {
                        if (HomeActivity.getInstance() != null) {
                            // The existing HomeActivity is finished before a new one starts, so
                            // only one copy stays in the task.
                            HomeActivity.getInstance()!!.finish()
                        }
                        intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                    }
                }
            } else if (supportFragmentManager.fragments.size == 2 && supportFragmentManager.fragments[0].tag == "ImageCache" && supportFragmentManager.fragments[1] is ConversationView) {
                if (Engine.getInstance().mainActivity == null) {
                    intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                } else {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance()!!.finish()
                    }
                    intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                }
            } else if (supportFragmentManager.fragments.size == 2 && (supportFragmentManager.fragments[0] is ConversationView || supportFragmentManager.fragments[1] is ConversationView)) {
                if (Engine.getInstance().mainActivity == null) {
                    intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                } else {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance()!!.finish()
                    }
                    intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                }
            }

            // Any other fragment layout, such as one fragment that is not a ConversationView,
            // still lands on HomeActivity; a failed start is only logged.
            if (intent == null) {
                try {
                    intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and transition are set before super.onCreate so that the window is built with
        // them.
        setTheme(R.style.EmptyActivityTheme)
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        sInstance = WeakReference<EmptyActivity>(this)
        val layout = FrameLayout(this)
        setContentView(layout)

        val layout_id = R.id.drawer_layout
        // The container gets R.id.drawer_layout as its id so ConversationManager can place
        // fragments into it through layout_id.
        layout.id = layout_id

        if (ConversationManager.transferConversation != null) {
            ConversationManager.openConversation(ConversationManager.transferConversation, this, layout_id)
            // Cleared after use so a later creation of this activity does not reopen the same
            // handed-over conversation.
            ConversationManager.transferConversation = null
        } else {
            val intent = this.intent
            val bundle = intent.extras
            var notification: MsgNotification? = null
            if (bundle != null) {
                // The safe cast yields null when the parcel is missing or is not a
                // MsgNotification.
                notification = bundle!!.getParcelable<Parcelable>(Constants.NOTIFY_UNREAD_MSG) as? MsgNotification
            }

            var jid = if (bundle != null) bundle!!.getString("com.zalrebex.project.c_jid", null) else null
            if (notification != null) {
                // A notification's jid overrides the "com.zalrebex.project.c_jid" extra.
                jid = notification.jid
            }
            if (jid != null) {
                if (notification != null) {
                    ConversationManager.openConversationWithJid(jid, notification.displayEmail, this, notification.isGroup, notification.displayNumber, notification.displayName, layout_id)
                } else {
                    // Without a notification, only the jid is known, so it opens as a non-group
                    // chat with no display details.
                    ConversationManager.openConversationWithJid(jid, null, this, false, null, null, layout_id)
                }
            } else {
                ConversationManager.openConversation(null, this, layout_id)
            }
        }
    }
}
