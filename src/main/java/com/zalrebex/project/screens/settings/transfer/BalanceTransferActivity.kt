package com.zalrebex.project.screens.settings.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseFragmentActivity

/** The balance transfer: the amount (BalanceTransferFragment), then the contact that gets it. */
class BalanceTransferActivity : BaseFragmentActivity(), TransferManager {

    enum class StackEnum {
        CONTACT_LIST
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra(FRAGMENT_CLASS, BalanceTransferFragment::class.java.name)
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is BalanceTransferFragment) fragment.screenManager = this
        }
        super.onCreate(savedInstanceState)
    }

    // The steps' way back is the back stack, so there is nothing to allow or forbid here.
    override fun setCamGoContactList(canGo: Boolean) {}

    override fun setCanGoBalanceTransfer(canGo: Boolean) {}

    override fun show(stackEnum: StackEnum, amount: String?, number: String?, name: String?, text: String) {
        val step = ContactListStep()
        step.arguments = bundleOf(AMOUNT to amount)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, step).addToBackStack(stackEnum.name).commit()
    }

    /** The contact step. Sending balance is billing, which this build does not have: a plain stand-in. */
    class ContactListStep : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val textView = TextView(inflater.context)
            textView.text = getString(R.string.transfer_not_available, requireArguments().getString(AMOUNT))
            textView.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            return textView
        }
    }

    companion object {
        const val AMOUNT = "com.zalrebex.project.TRANSFER_AMOUNT"
    }
}
