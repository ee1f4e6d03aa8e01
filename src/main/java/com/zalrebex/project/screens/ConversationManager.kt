package com.zalrebex.project.screens

import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.screens.sms.ConversationView

/** Opens conversations; transferConversation hands one to the next EmptyActivity, currentConversation is the open one. */
object ConversationManager {
    var transferConversation: Conversation? = null
    var currentConversation: Conversation? = null

    /** Shows the conversation in the activity's container; with none, there is nothing to show and the activity closes. */
    fun openConversation(conversation: Conversation?, activity: FragmentActivity, containerId: Int) {
        if (conversation == null) {
            activity.finish()
            return
        }
        currentConversation = conversation
        activity.supportFragmentManager.beginTransaction().replace(containerId, ConversationView()).commit()
    }

    fun openConversationWithJid(jid: String, email: String?, activity: FragmentActivity, isGroup: Boolean,
                                number: String?, name: String?, containerId: Int) =
        openConversation(Conversation(jid, email, isGroup, number, name), activity, containerId)
}
