/*
 * Robolectric tests for the balance transfer screen, reached as the app reaches it: the second
 * button of BuyCreditActivity starts BalanceTransferActivity, and open() builds it from that
 * intent and waits until the balance text appears. The server's balance for 37411 is set per test,
 * so the amount field, the seek bar and the confirm menu item can be checked against it.
 */
package com.zalrebex.project.screens.settings.transfer

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BalanceTransferFragmentTest {
    @get:Rule
    val server = ReplacementServerRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun register() {
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37411", true)
    }

    /** From the More tab's balance row to the transfer screen, with its balance loaded. */
    private fun open(): BalanceTransferActivity {
        val buyCredit = Robolectric.buildActivity(BuyCreditActivity::class.java).setup().get()
        ((buyCredit.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(1) as Button).performClick()
        val activity = Robolectric.buildActivity(BalanceTransferActivity::class.java, shadowOf(buyCredit).nextStartedActivity).setup().get()
        // The balance arrives from the server after the screen opens, so the test polls until the
        // text is filled.
        server.await { activity.findViewById<TextView>(R.id.balance).text.isNotEmpty() }
        return activity
    }

    @Test
    fun balanceLoadsAndAValidAmountGoesOnToTheContactStep() {
        // Without this, the server reports a balance of 0.
        server.server.account.setBalance("37411", 50.0)
        val activity = open()
        assertEquals("50.00 USD", activity.findViewById<TextView>(R.id.balance).text.toString())
        val amount = activity.findViewById<EditText>(R.id.amount_count_edit_text)
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        amount.setText("25")
        // 25 of a 50 balance is 50 percent, so the bar moves to 50.
        assertEquals(50, seekBar.progress)
        seekBar.progress = 30
        // Progress 30 is 30 percent of 50, which is 15, written with four decimals.
        assertEquals("15.0000", amount.text.toString())
        shadowOf(activity).clickMenuItem(R.id.next_button)
        ShadowLooper.idleMainLooper()
        val step = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // The next step shows the amount with one decimal.
        assertEquals(app.getString(R.string.transfer_not_available, "15.0"), (step.view as TextView).text.toString())
    }

    @Test
    fun amountAboveTheBalanceIsRolledBackAndZeroHidesConfirm() {
        server.server.account.setBalance("37411", 20.0)
        val activity = open()
        val amount = activity.findViewById<EditText>(R.id.amount_count_edit_text)
        val confirm = shadowOf(activity).optionsMenu.findItem(R.id.next_button)
        amount.setText("12")
        // 12 is within the 20 balance, so confirm shows.
        assertTrue(confirm.isVisible)
        amount.setText("21")
        assertEquals(app.getString(R.string.import_amount_is_much_text), ShadowToast.getTextOfLatestToast())
        // 21 exceeds 20, so a toast explains and the field goes back to the previous valid text,
        // 12.
        assertEquals("12", amount.text.toString())
        amount.setText("0")
        // An amount of zero hides confirm.
        assertFalse(confirm.isVisible)
    }
}
