/*
 * Lets the user choose an amount of their balance to transfer and then moves on to the contact
 * list through the TransferManager. The amount can be typed into an EditText or set with a
 * SeekBar, and each control updates the other. balancePrice is the upper limit for the amount and
 * the scale for the seek bar. The confirm menu item is shown or hidden as the amount changes. Each
 * time the screen resumes, balance is cleared and a BalanceLoader thread is started with this
 * fragment.
 */
package com.zalrebex.project.screens.settings.transfer

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.DecimalDigitsValueFilter

class BalanceTransferFragment : BaseScreen() {
    init {
        screenType = SCREEN_TYPE.BALANCE_TRANSFER
    }
    private val TAG = BalanceTransferFragment::class.java.canonicalName
    /**
     * Must be non-null with a non-null body before the next button will continue.
     */
    var balance: ServiceResult<ZangiUserBalance>? = null
    lateinit var balanceText : TextView
    lateinit var progressBar : ProgressBar
    lateinit var amountText : TextView
    /**
     * Largest amount that can be entered, and the value the seek bar's 100% maps to.
     */
    var balancePrice : Double = 0.0
    var currencyCode : String?= null
    var balanceCount : String?= null
    var editText : EditText?= null
    private var seekBar : SeekBar?= null
    private lateinit var mView : View

    private var amountForTransfer : String?= null
    /**
     * Last amount read by parseDouble, kept on the fragment so onCreateView can put it back into
     * the edit text when the view is recreated.
     */
    private var amountDouble : Double?= null

    var screenManager : TransferManager?= null
    internal var confirmMenu : MenuItem?= null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_fragment_menu, menu)
        // Kept so the text watcher and the seek bar listener can show or hide the next button.
        confirmMenu = menu.findItem(R.id.next_button)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        mView = inflater.inflate(R.layout.balance_transfer_layout, container, false)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setTitle(getString(R.string.balance_tranfer_fragment_title))
        balanceText = mView.findViewById(R.id.balance)
        progressBar = mView.findViewById(R.id.balance_loader)
        amountText = mView.findViewById(R.id.amount_text)
        seekBar = mView.findViewById(R.id.seek_bar)
        editText = mView.findViewById(R.id.amount_count_edit_text)
        // Setting filters replaces any filters the layout already set on this EditText.
        editText?.filters = arrayOf<InputFilter>(DecimalDigitsValueFilter())
        if (amountDouble != null) {
            editText?.setText("" + amountDouble)
        }
        editText?.addTextChangedListener(textWatcher)
        // Puts the cursor after any restored text.
        editText?.setSelection(editText?.text?.length ?: 0)
        seekBar?.setOnSeekBarChangeListener(onSeekBarChangeListener)

        touchOutsideEditText(mView)

        screenManager?.setCamGoContactList(false)
        screenManager?.setCanGoBalanceTransfer(false)
        return mView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.next_button) {
            val engine = Engine.getInstance()
            // The checks run in order: online and registered, then balance loaded, then amount
            // range. Only the first check that fails shows a message.
            if (engine.networkService.isOnline && getSignalingService().isRegistered) {
                if (balance != null && balance?.body != null) {
                    // Each parseDouble call reads the text again and overwrites amountDouble. An
                    // amount above balancePrice shows no message at this point.
                    if (parseDouble() > 0 && parseDouble() <= balancePrice) {
                        hideKeyPad(view)
                        amountForTransfer = parseDouble().toString()
                        screenManager?.show(BalanceTransferActivity.StackEnum.CONTACT_LIST, amountForTransfer, null, null, "")
                    } else if(parseDouble() <= 0) {
                        showInfoMessage(R.string.no_transfer_count)
                    }
                } else {
                    showInfoMessage(R.string.not_connected)
                }
            } else {
                showInfoMessage(R.string.iab_no_connection)
            }

        }

        // The result of the superclass call is returned even when the next button was handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        getBalance()
    }

    private fun getBalance() {
        // Clearing balance makes the next button report not_connected until balance is assigned
        // again.
        balance = null
        Thread(BalanceLoader(this)).start()
    }

    private fun parseDouble(): Double {
        // Reads the current text each time it is called, so it gives the amount typed now, not a
        // cached value.
        amountDouble = editText?.text.toString().toDouble()
        return amountDouble as Double;
    }

    // Keeps the confirm menu in sync with the entered amount and restores the previous text when it exceeds the balance
    private val textWatcher = object : TextWatcher {
        // Holds the text as it was before the edit, so an amount that is too large can be put
        // back.
        var text: String = ""
        // Cursor position that goes with the saved text when it is restored.
        var selection = 0
        var editable = ""
        override fun afterTextChanged(s: Editable?) {
            if ((editText?.text?.length ?: -1) == 0) {
                confirmMenu?.isVisible = false
            }
            editable = s.toString()
            if (s == null && s.toString().equals("")) {
                confirmMenu?.isVisible = false
            } else {
                if (isDouble(editable)) {
                    if (editable.toDouble() > balancePrice) {
                        showInfoMessage(R.string.import_amount_is_much_text)
                        // setText starts this watcher again with the old text. That text was
                        // accepted before, so the call does not repeat. For example, with
                        // balancePrice 10 and "9" in the field, typing "95" brings back "9".
                        editText?.setText(text)
                        editText?.setSelection(selection)
                    } else  if (editable.toDouble() == 0.0){
                        confirmMenu?.isVisible = false
                    } else if (editable.toDouble() > 0){
                        confirmMenu?.isVisible = true
                    }
                }
                 if (isInt(editable)) {
                    if (editable.toInt() > balancePrice) {
                        showInfoMessage(R.string.import_amount_is_much_text)
                        editText?.setText(text)
                        editText?.setSelection(selection)
                    } else if (editable.toInt() == 0) {
                        confirmMenu?.isVisible = false
                    } else if (editable.toInt() > 0){
                        confirmMenu?.isVisible = true
                    }
                }
            }

            // Reattaches the listener that beforeTextChanged detached, so seek bar moves made by
            // the user update the text again.
            seekBar?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            text = editText?.text.toString()
            // Detaches the seek bar listener so that setting progress in onTextChanged does not
            // write formatted text back into the field while the user types.
            seekBar?.setOnSeekBarChangeListener(null)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            selection = editText?.length() ?: 0
            seekBar?.progress = getProgress()
        }
    }

    private fun isDouble(str: String): Boolean {
        return try {
            java.lang.Double.parseDouble(str)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isInt(str: String?): Boolean {
        return try {
            Integer.parseInt(str)
            true
        } catch (e: java.lang.Exception) {
            false
        }
    }

    internal var onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        var amountString = ""

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // The default locale's decimal separator may be a comma; the replace makes it a dot.
            // With balancePrice 50 and progress 30 the text becomes "15.0000".
            amountString =  String.format("%.4f", getCurrentAmount(progress))
            amountString = amountString.replace(",", ".")
            // Detach the watcher so setting the text doesn't feed back into the seek bar
            editText?.removeTextChangedListener(textWatcher)
            editText?.setText(amountString)
            editText?.addTextChangedListener(textWatcher)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (amountString.isNotEmpty()) {
                // Uses the last value set while dragging to decide whether the next button is
                // shown.
                confirmMenu?.isVisible = amountString.toDouble() > 0
            }
            editText?.setSelection(editText?.text?.length ?: 0)
        }

    }

    private fun getCurrentAmount(progress : Int): Double {
        // Treats progress as a percentage of balancePrice: with balancePrice 50 and progress 30 the
        // amount is 15.0.
        return (balancePrice * progress) / 100
    }

    /**
     * Does the reverse of getCurrentAmount, with the typed amount cut to a whole number first.
     * With balancePrice 50 and text "15.7", perc is 15 and the progress is 1500 / 50 = 30.
     */
    private fun getProgress(): Int {
        val editable = editText?.text.toString()
        var perc = 0
        if (isDouble(editable)) {
            perc = editable.toDouble().toInt()
        } else if (isInt(editable)) {
            perc = editable.toInt()
        }
        return ((perc * 100) / balancePrice).toInt()

    }

    /**
     * Walks the whole view tree recursively. Every view that is not an EditText, ViewGroups
     * included, gets a touch listener that hides the keypad.
     */
    fun touchOutsideEditText(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                hideKeyPad(mView)
                // Returning false leaves the touch unconsumed, so the view still handles its own
                // clicks and scrolling.
                false
            }
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView: View = view.getChildAt(i)
                touchOutsideEditText(innerView)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
