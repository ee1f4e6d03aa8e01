/*
 * A Runnable that fetches the balance over HTTP on whatever thread runs it, then posts to the main
 * thread to update BalanceTransferFragment. There it hides the progress bar and stores the raw
 * result. When a body arrived, it also fills in the balance fields and the two labels.
 */
package com.zalrebex.project.screens.settings.transfer

import android.view.View
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import java.io.IOException
import java.util.Locale

/** Fetches the user's balance (run it off the main thread) and shows it on the transfer screen. */
class BalanceLoader(private val fragment: BalanceTransferFragment) : Runnable {

    override fun run() {
        val result = try {
            ZangiHTTPServices.getInstance().balance
        } catch (e: IOException) {
            Log.e(BalanceLoader::class.java.simpleName, "no balance", e)
            null
        }
        mainThread {
            // The fragment may have been removed while the request ran. In that case its views are
            // left alone. After an IOException, only the progress bar and the null balance are
            // set.
            if (!fragment.isAdded) return@mainThread
            fragment.progressBar.visibility = View.GONE
            fragment.balance = result
            val userBalance = result?.body ?: return@mainThread
            fragment.balancePrice = userBalance.balance
            fragment.currencyCode = userBalance.currencyCode
            // Always two decimals with a dot, whatever the device locale. For example, 12.5
            // becomes "12.50".
            fragment.balanceCount = String.format(Locale.US, "%.2f", userBalance.balance)
            fragment.balanceText.text = "${fragment.balanceCount} ${fragment.currencyCode}"
            fragment.amountText.text = fragment.getString(R.string.transfer_amount_text, fragment.currencyCode)
        }
    }
}
