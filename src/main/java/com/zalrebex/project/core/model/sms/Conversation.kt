package com.zalrebex.project.core.model.sms

/** A chat: with whom (jid), and how the other side is shown. */
class Conversation(val conversationJid: String?, val displayEmail: String?, private val group: Boolean,
                   val displayNumber: String?, val displayName: String?) {
    fun isGroup() = group
}
