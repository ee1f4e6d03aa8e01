/*
 * Collects the sign-in code and verifies it as soon as four characters are typed, sending it with
 * the number, e-mail and any password the host activity holds. A right code hands the returned
 * user id to the host to finish registration; a wrong one clears the field for another try.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterPinUI

/** PIN_CODE (and SET_PASSWORD, which sends the new password with it): the 4-digit sign-in code. */
class EnterPinScreen : BaseScreen() {

    val screenManager: RegistrationActivity
        get() = activity as RegistrationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ui = EnterPinUI(requireContext())
        screenManager.setTitle(R.string.title_verification)
        screenManager.setToolbarVisibility(true)
        screenManager.setBackIconVisibility(true)
        ui.infoTextTitleText?.setText(R.string.enter_code_title)
        // The e-mail is shown when set; otherwise the number with a plus in front.
        ui.infoTextSubTitle?.text = getString(R.string.code_sent_to, screenManager.email ?: "+" + screenManager.number)
        // Pushes a new sign-in screen onto the back stack, so back returns here.
        ui.changeNumber?.setOnClickListener { screenManager.show(RegistrationActivity.StackEnum.REGISTER_USER) }
        ui.enterPinCode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Fires on exactly four characters, so a fifth does not resend, and the clearing
                // below, which leaves zero, does not start a check.
                if (s.length == 4) {
                    verify(ui, s.toString())
                }
            }
        })
        return ui
    }

    override fun onResume() {
        super.onResume()
        showKeyPad((view as EnterPinUI).enterPinCode)
    }

    private fun verify(ui: EnterPinUI, code: String) {
        Engine.getInstance().registrationService.verifyCode(screenManager.number, screenManager.email, code, screenManager.password,
            object : IRegistrationRequestsCallBack {
                override fun onPreExecute() {
                    // Locks the field so the code cannot change while it is checked.
                    ui.enterPinCode?.isEnabled = false
                }

                override fun onPostExecute(result: ServiceResult<*>?) {
                    ui.enterPinCode?.isEnabled = true
                    if (!isAdded) return
                    val userId = result?.body as? String
                    // Success needs both an ok result and a String body, which is taken as the
                    // user id.
                    if (result?.isOk == true && userId != null) {
                        screenManager.registrationCompleted(userId)
                    } else {
                        ui.enterPinCode?.setText("")
                        // Only the message "WRONG_CODE" picks the wrong-code text; any other
                        // failure, or no result, shows the server error.
                        showInfoMessage(if (result?.message == "WRONG_CODE") R.string.wrong_code else R.string.not_connected_server_error)
                    }
                }
            })
    }
}
