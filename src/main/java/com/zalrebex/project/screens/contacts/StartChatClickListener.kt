/*
 * Handles the confirm click of the start-chat dialog by opening a conversation or a number picker.
 */
package com.zalrebex.project.screens.contacts

import android.content.DialogInterface

import com.zalrebex.project.R
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.enums.ActionType

internal class StartChatClickListener(private val fragment: ContactInfoFragmentView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        // A contact with exactly one number opens its conversation directly. No contact, a null
        // list or any other count shows a bottom sheet listing all numbers under the message
        // title.
        if (fragment.zangiContact != null && fragment.zangiContact!!.contactNumbers != null && fragment.zangiContact!!.contactNumbers.size == 1) {
            fragment.startConversation(fragment.zangiContact!!.firstContactNumber!!.fullNumber, true, true)
            return
        }
        val adapter = NumbersBottomSheetAdapter(fragment.activity, fragment.zangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
        fragment.showBottomSheet(ActionType.MESSAGE, fragment.resources.getText(R.string.message_from_message) as String, adapter)
    }
}
