/*
 * Asks for the user's name and sends it to the registration service; a success hands over to the
 * home screen through the host activity. The button stays disabled while the request runs and is
 * enabled again when it ends.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen

/** ADD_PROFILE_SCREEN: the user's name, then the home screen. */
class AddProfileScreen : BaseScreen() {

    /**
     * Only valid while attached to a RegistrationActivity; the cast fails otherwise.
     */
    val screenManager: RegistrationActivity
        get() = activity as RegistrationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        screenManager.setTitle(R.string.your_name)
        screenManager.setToolbarVisibility(true)
        screenManager.setBackIconVisibility(false)
        val name = EditText(context).apply {
            setHint(R.string.your_name)
            setSingleLine()
        }
        val continueBtn = TextView(context).apply {
            setText(R.string.continue_txt)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setBackgroundResource(R.drawable.reg_continue_btn_shape_selector)
            setOnClickListener {
                // Empty or whitespace-only input is refused; otherwise the name is sent trimmed,
                // so "  Ann " becomes "Ann".
                if (name.text.isBlank()) {
                    showInfoMessage(R.string.enter_your_name)
                } else {
                    saveName(this, name.text.toString().trim())
                }
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(24), getDp(16), 0)
            addView(name)
            addView(continueBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDp(44)).apply { topMargin = getDp(16) })
        }
    }

    private fun saveName(button: View, name: String) {
        Engine.getInstance().registrationService.addProfile(name, object : IRegistrationRequestsCallBack {
            override fun onPreExecute() {
                // Blocks repeat taps from sending the name twice.
                button.isEnabled = false
            }

            override fun onPostExecute(result: ServiceResult<*>?) {
                button.isEnabled = true
                // The button is enabled again first; once the fragment is detached, the message
                // and the activity are out of reach, so nothing else is done.
                if (!isAdded) return
                // A null result counts as a failure, as does any result that is not ok.
                if (result?.isOk == true) {
                    // Starts the home screen and finishes the registration activity.
                    screenManager.registrationEnded()
                } else {
                    showInfoMessage(R.string.not_connected_server_error)
                }
            }
        })
    }
}
