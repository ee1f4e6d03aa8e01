package com.zalrebex.project.screens.settings.transfer

/** Moves the balance transfer between its steps. */
interface TransferManager {
    fun setCamGoContactList(canGo: Boolean)

    fun setCanGoBalanceTransfer(canGo: Boolean)

    fun show(stackEnum: BalanceTransferActivity.StackEnum, amount: String?, number: String?, name: String?, text: String)
}
