/*
 * Collects the sign-in identity, either a phone number with its country calling code or an e-mail
 * address, and asks the registration service to send the code. The calling-code field and the
 * chosen region are kept in step through a text watcher: the country dialog writes to the field
 * and the watcher resolves the region. On success the identity is stored on the host activity, and
 * the flow moves to password creation for new e-mail users or to the code screen for everyone
 * else.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterUserIdUI
import java.util.Locale

/** REGISTER_USER: the country and number, or the e-mail, that the sign-in code goes to. */
class EnterUserIdScreen : BaseScreen() {
    private val phoneUtil = PhoneNumberUtil.getInstance()
    private var userIdUi: EnterUserIdUI? = null
    /**
     * Starts from the device locale's country; it becomes null when the typed calling code matches
     * no region.
     */
    private var region = Locale.getDefault().country
    /**
     * Read again when the sign-in answer arrives, to store the identity and pick the next step.
     */
    private var emailMode = false

    val screenManager: RegistrationActivity
        get() = activity as RegistrationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ui = EnterUserIdUI(requireContext())
        userIdUi = ui
        screenManager.setTitle(R.string.sign_in_title)
        screenManager.setToolbarVisibility(true)
        screenManager.setBackIconVisibility(false)
        ui.countryCode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Non-numeric text counts as code 0, which matches no region.
                val regions = phoneUtil.getRegionCodesForCountryCode(s.toString().toIntOrNull() ?: 0)
                // Several regions can share a code, so the current one is kept when it fits: with
                // region CA and code "1" it stays CA instead of the list's first entry.
                if (region !in regions) region = regions.firstOrNull()
                ui.countryName?.text = region?.let { Locale("", it).displayCountry } ?: getString(R.string.choose_country)
            }
        })
        // Set after the watcher is attached, so the watcher also fills the country name; a region
        // without a calling code gives 0 and leaves the field empty.
        ui.countryCode?.setText(phoneUtil.getCountryCodeForRegion(region).takeIf { it > 0 }?.toString() ?: "")
        ui.countryName?.setOnClickListener { chooseCountry() }
        ui.switchScreenButton?.setOnClickListener { setEmailMode(!emailMode) }
        ui.floatingActionButton?.setOnClickListener { onContinue() }
        setEmailMode(false)
        return ui
    }

    private fun chooseCountry() {
        // Sorted by display name so the dialog is alphabetical; the index of the pick maps back
        // into this same list.
        val regions = phoneUtil.supportedRegions.sortedBy { Locale("", it).displayCountry }
        AlertDialog.Builder(requireContext()).setItems(regions.map { Locale("", it).displayCountry }.toTypedArray()) { _, which ->
            region = regions[which]
            // Writing the code runs the watcher, which keeps the picked region because it is among
            // that code's regions.
            userIdUi?.countryCode?.setText(phoneUtil.getCountryCodeForRegion(region).toString())
        }.show()
    }

    private fun setEmailMode(email: Boolean) {
        // The flag is stored even before the view exists.
        emailMode = email
        val ui = userIdUi ?: return
        val phoneVisibility = if (email) View.GONE else View.VISIBLE
        ui.countryName?.visibility = phoneVisibility
        ui.countryCode?.visibility = phoneVisibility
        ui.userId?.visibility = phoneVisibility
        ui.enterUserEmail?.visibility = if (email) View.VISIBLE else View.GONE
        ui.tvSubTitle?.setText(if (email) R.string.confirm_email else R.string.confirm_country)
        ui.switchScreenButton?.setText(if (email) R.string.use_phone_number else R.string.use_email)
    }

    private fun onContinue() {
        val ui = userIdUi ?: return
        if (!isOnline()) {
            showAlertWithMessage(R.string.not_connected)
            return
        }
        // A missing checkbox counts as unchecked.
        if (ui.privacyPolicyCheckBox?.isChecked != true) {
            showInfoMessage(R.string.accept_privacy_policy)
            return
        }
        var number: String? = null
        var email: String? = null
        val zip = ui.countryCode?.text.toString()
        if (emailMode) {
            email = ui.enterUserEmail?.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showInfoMessage(R.string.invalid_email)
                return
            }
        } else {
            // In phone mode, an empty calling code or a null result from the conversion rejects
            // the number; exactly one of number and email reaches the service.
            number = ZangiEngineUtils.getE164WithoutPlus(ui.userId?.text.toString(), zip, true)
            if (zip.isEmpty() || number == null) {
                showInfoMessage(R.string.invalid_number)
                return
            }
        }
        val deviceData = DeviceData()
        deviceData.initData(Locale.getDefault().language)
        deviceData.regionCode = region
        deviceData.countryName = ui.countryName?.text.toString()
        // The calling code is sent in e-mail mode as well.
        deviceData.countryCode = zip
        Engine.getInstance().registrationService.signIn(number, email, deviceData, object : IRegistrationRequestsCallBack {
            override fun onPreExecute() {
                ui.floatingActionButton?.isEnabled = false
            }

            override fun onPostExecute(result: ServiceResult<*>?) {
                ui.floatingActionButton?.isEnabled = true
                if (!isAdded) return
                if (result?.isOk != true) {
                    showInfoMessage(R.string.not_connected_server_error)
                    return
                }
                screenManager.number = number
                screenManager.zipCode = if (emailMode) null else zip
                screenManager.email = email
                // New only when the body is a map whose "isNewUser" value is the Boolean true.
                screenManager.isNewUser = (result.body as? Map<*, *>)?.get("isNewUser") == true
                screenManager.show(if (emailMode && screenManager.isNewUser) RegistrationActivity.StackEnum.CREATE_PASSWORD else RegistrationActivity.StackEnum.PIN_CODE)
            }
        })
    }
}
