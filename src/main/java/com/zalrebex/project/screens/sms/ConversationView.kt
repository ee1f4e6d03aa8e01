/*
 * Builds a screen in code for the conversation found in ConversationManager.currentConversation
 * when the fragment is created. The screen has a toolbar titled with that conversation and a menu
 * item that opens MultiSelectListFragment in contact-forward mode. On destroy, the captured
 * conversation is cleared from the manager unless another one has replaced it.
 */
package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.MultiSelectListFragment

/** The open conversation (ConversationManager.currentConversation): its name or number, and a menu to share a contact into it. */
class ConversationView : BaseScreen() {

    /**
     * Captured at construction, so later changes to currentConversation do not retitle this
     * screen.
     */
    private val conversation = ConversationManager.currentConversation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val toolbar = Toolbar(inflater.context)
        toolbar.id = R.id.toolbar
        toolbar.setBackgroundColor(ContextCompat.getColor(inflater.context, R.color.app_main_blue_color))
        toolbar.setTitleTextColor(ContextCompat.getColor(inflater.context, R.color.color_white))
        // Uses the first non-null of name, number and email, then the conversation's jid. With no
        // conversation, the title is null.
        toolbar.title = conversation?.run { displayName ?: displayNumber ?: displayEmail ?: conversationJid }
        toolbar.menu.add(R.string.share_contact).setOnMenuItemClickListener {
            screenService.showFragment(MultiSelectListFragment::class.java, MultiSelectListFragment.arguments(MultySelectType.CONTACT_FORWARD))
            true
        }
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(toolbar)
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        // An identity check: a conversation opened in the meantime is left in place.
        if (ConversationManager.currentConversation === conversation) {
            ConversationManager.currentConversation = null
        }
    }
}
