package com.zalrebex.project

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.screens.BaseActivity
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity

/** The More tab's balance row. Buying credit is billing, which this build does not have; the button leads to the balance transfer. */
class BuyCreditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_balance_more)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        val text = TextView(this)
        text.setText(R.string.buy_credit_not_available)
        val transfer = Button(this)
        transfer.setText(R.string.balance_tranfer_fragment_title)
        transfer.setOnClickListener { startActivity(Intent(this, BalanceTransferActivity::class.java)) }
        layout.addView(text)
        layout.addView(transfer)
        setContentView(layout)
    }
}
