package com.zalrebex.project.screens.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.core.model.contacts.ZangiContact
import com.zalrebex.project.core.model.contacts.ZangiNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.AlertDialogUtils

/** A contact (argument CONTACT_ID): its name and numbers, their message-preview setting and a message action. */
class ContactInfoFragmentView : BaseScreen() {
    var zangiContact: ZangiContact? = null
    var notificationPreviewNumberList: List<String>? = null
    var notificationPreviewLayout: NotificationPreviewLayout? = null
    var defaultTextId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contact_info, container, false)
        zangiContact = ContactsManager.getContact(requireArguments().getString(CONTACT_ID))
        notificationPreviewNumberList = zangiContact?.contactNumbers?.mapNotNull { it.fullNumber }
        view.findViewById<TextView>(R.id.contact_name).text = zangiContact?.displayName
        view.findViewById<TextView>(R.id.contact_numbers).text = zangiContact?.contactNumbers?.joinToString("\n") { it.number ?: "" }
        notificationPreviewLayout = view.findViewById(R.id.notification_preview_layout)
        notificationPreviewLayout!!.setOnClickListener {
            val current = checkNotificationIsOn()
            val items = listOf(getString(R.string.on), getString(R.string.off), getString(defaultTextId!!))
            AlertDialogUtils.showListDialog(context, R.string.preview, items, items.indexOf(current), NotificationDialogItemClickListener(this))
        }
        Thread(NotificationPreviewLoader(this)).start()
        view.findViewById<View>(R.id.message_button).setOnClickListener {
            AlertDialogUtils.showAlertWithMessage(context, R.string.message_from_message, zangiContact?.displayName, R.string.message,
                R.string.cancel, StartChatClickListener(this), null, true)
        }
        return view
    }

    /**
     * The description of the numbers' preview setting (all are set together, so the first one's);
     * sets defaultTextId, the default's text, from the global setting.
     */
    fun checkNotificationIsOn(): String {
        val manager = NotificationManager()
        defaultTextId = if (manager.getDefaultNotificationStatus(SHOW_PREVIEW)) R.string.show_preview_default_on else R.string.show_preview_default_off
        val isOn = notificationPreviewNumberList?.firstOrNull()?.let { manager.getPreviewStatus(it) }
        return MainApplication.mainContext.getString(if (isOn == null) defaultTextId!! else if (isOn) R.string.on else R.string.off)
    }

    /** Opens the conversation with the number; handOver gives it the contact's name, closeScreen closes this screen. */
    fun startConversation(number: String?, handOver: Boolean, closeScreen: Boolean) {
        if (handOver) {
            ConversationManager.transferConversation = Conversation(number, null, false, number, zangiContact?.displayName)
        }
        startConversation(number)
        if (closeScreen) {
            activity?.finish()
        }
    }

    fun showBottomSheet(type: ActionType, title: String, adapter: NumbersBottomSheetAdapter) {
        val dialog = BottomSheetDialog(requireContext())
        val list = ListView(requireContext())
        val header = layoutInflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView
        header.text = title
        list.addHeaderView(header, null, false)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            val number = list.getItemAtPosition(position) as ZangiNumber
            when (type) {
                ActionType.MESSAGE -> startConversation(number.fullNumber, true, true)
            }
        }
        dialog.setContentView(list)
        dialog.show()
    }

    companion object {
        const val CONTACT_ID = "com.zalrebex.project.CONTACT_ID"
        private const val SHOW_PREVIEW = "com.zalrebex.project.SHOW_PREVIEW"
    }
}
