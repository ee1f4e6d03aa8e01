/*
 * Builds the password step of registration. onCreateView creates a CreatePasswordScreenUI, takes
 * its two password fields, continue button and show-password checkbox from it, and attaches shared
 * listeners to them. A text watcher turns the button on only while both fields hold at least 8
 * characters. A button tap and Done on the confirm field both run the same validation chain. When
 * every check passes, the password is handed to the hosting RegistrationActivity through
 * screenManager, which then picks the next step from its forgot-password and new-user flags.
 */
package com.zalrebex.project.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.CreatePasswordScreenUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils

class CreatePasswordScreen : BaseScreen() {
    private var mScreenManager: RegistrationManager? = null
    private val TAG = CreatePasswordScreen::class.java.canonicalName
    private var passwordEditText: EditText? = null
    private var passwordConfirmEditText: EditText? = null
    private var continueBtn: TextView? = null
    /**
     * Reads the activity field with !!, so it throws until onCreateView assigns that field.
     */
    val screenManager: RegistrationManager
        get() = activity!!
    private var screenTitle: TextView? = null
    private var createView: CreatePasswordScreenUI? = null
    private var activity: RegistrationActivity? = null

    fun CreatePasswordScreen() {
        Log.i(TAG, "Constructor")
    }

    /**
     * Shared by both fields and rechecks both lengths on every edit. A password of 8 characters
     * with a confirmation of 7 keeps the button off. Matching is left to continueButtonFunctional.
     */
    internal var textwatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            val password = passwordEditText!!.text.toString()
            val passwordConfirm = passwordConfirmEditText!!.text.toString()
            continueBtn!!.isEnabled =
                password.length >= 8 && passwordConfirm.length >= 8
        }
    }

    /**
     * Reapplies the title, hints and button label from resources, so a configuration change shows
     * the current strings without rebuilding the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        screenManager.setTitle(R.string.title_create_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        passwordConfirmEditText?.hint = getString(R.string.confirm_password_text_fild)
        continueBtn?.text = getString(R.string.continue_txt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView")
        // Falls back to the application context when the screen has none yet. The !! throws if
        // that is null too.
        createView = if (context != null) {
            CreatePasswordScreenUI(context!!)
        } else {
            CreatePasswordScreenUI(MainApplication.getMainContext()!!)
        }

        // Must come before the screenManager calls below, since screenManager reads this field.
        activity = getActivity() as RegistrationActivity?
        screenManager.setTitle(R.string.title_create_password)
        screenManager.setToolbarVisibility(true)
        screenManager.setBackIconVisibility(true)

        screenTitle = createView?.titleText
        // Runs after screenTitle is set, because it writes the title text.
        updatePasswordManually()

        passwordEditText = createView?.passwordEditText
        passwordConfirmEditText = createView?.confirmPassword

        UIUtils.setUITextDirection(passwordEditText)
        UIUtils.setUITextDirection(passwordConfirmEditText)

        UIUtils.setUITextAlignment(passwordEditText)
        UIUtils.setUITextAlignment(passwordConfirmEditText)

        // Uses the same false flag the checkbox listener passes when unchecked, so the fields
        // start matching the unchecked box.
        UIUtils.setTransformationMethod(passwordEditText, false)
        UIUtils.setTransformationMethod(passwordConfirmEditText, false)

        passwordEditText?.setOnEditorActionListener(editorActionListener)
        passwordConfirmEditText?.setOnEditorActionListener(editorActionListener)

        continueBtn = createView?.continueBtn
        UIUtils.setTextViewTint(continueBtn, activity, R.color.app_main_blue_color, R.color.app_main_color_transparent_50)

        // Resets the activity's current-screen marker to NONE unless the activity is already
        // finishing.
        activity?.let {
            if (!it.isFinishing) {
                it.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.NONE)
            }
        }

        continueBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                continueButtonFunctional(
                    passwordEditText?.text.toString(),
                    passwordConfirmEditText?.text.toString()
                )
            }
        })

        passwordEditText!!.addTextChangedListener(textwatcher)
        passwordConfirmEditText?.addTextChangedListener(textwatcher)

        val showPasswordCheckBox: CheckBox? = createView?.showPasswordCheckBox
        // Applies the checkbox state to both fields together, so they show or hide their text in
        // step.
        showPasswordCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            UIUtils.setTransformationMethod(passwordEditText, isChecked)
            UIUtils.setTransformationMethod(passwordConfirmEditText, isChecked)
        }

        return createView
    }

    override fun onResume() {
        super.onResume()
        // Focuses the first field and opens the keyboard each time the screen resumes.
        showKeyPad(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Sets the view 60 dp from the top after every layout pass, so a layout change
                // that moves it is undone.
                createView?.y = getDp(60f).toFloat()
            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Checks run in a fixed order and stop at the first failure: connection, empty password,
     * length under 8, empty confirmation, mismatch, then ProjectUtils.isValidPassword. For
     * example, "abc" with an empty confirmation reports password_not_correct, because the length
     * check comes first.
     */
    private fun continueButtonFunctional(passwordStr: String, retypePasswordStr: String) {
        // Runs before any check, so this flag is set even when validation then fails.
        ContactsManagerHelper.setDownloadBlockedContacts(true)

        if (!isOnline()) {
            showAlertWithMessage(R.string.not_connected)
            return
        }

        if (passwordStr.isEmpty()) {
            showInfoMessage(R.string.please_enter_password)
            return
        }

        if (passwordStr.length < 8) {
            showInfoMessage(R.string.password_not_correct)
            return
        }

        if (retypePasswordStr.isEmpty()) {
            showInfoMessage(R.string.confirm_password)
            return
        }

        if (passwordStr != retypePasswordStr) {
            showInfoMessage(R.string.password_do_not_match)
            return
        }

        if (!ProjectUtils.isValidPassword(passwordStr)) {
            AlertDialogUtils.showAlertWithMessage(activity, R.string.password_validation_rule, true)
            return
        }

        screenManager.setPassword(passwordStr)
        screenManager.setIsGeneratedPassword(true)
        // In the normal flow the next step is SET_PASSWORD. In the forgot-password flow the flag
        // is cleared first, and isNewUser picks REGISTER_USER or PIN_CODE.
        if (!screenManager.getIsForgetPassword()) {
            screenManager.show(RegistrationActivity.StackEnum.SET_PASSWORD)
        } else {
            screenManager.setIsForgetPassword(false)
            val isNewUser = screenManager.isNewUser
            if (isNewUser) {
                screenManager.show(RegistrationActivity.StackEnum.REGISTER_USER)
            } else {
                screenManager.show(RegistrationActivity.StackEnum.PIN_CODE)
            }
        }
    }

    /**
     * Returns true only for Next and Done; other actions stay unhandled, so the keyboard's default
     * behaviour applies to them.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    onNextPressed(v.id)
                    handled = true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    onDonePressed(v.id)
                    handled = true
                }
            }
            return handled
        }
    }

    /**
     * Done submits only from the confirm field and does nothing on any other field.
     */
    private fun onDonePressed(viewId: Int) {
        when (viewId) {
            R.id.password_confirm_edit_text -> continueButtonFunctional(
                passwordEditText!!.text.toString(),
                passwordConfirmEditText!!.text.toString()
            )
        }
    }

    /**
     * Next on the first field moves focus and the keyboard to the confirm field.
     */
    private fun onNextPressed(viewId: Int) {
        when (viewId) {
            R.id.password_edit_text -> showKeyPad(passwordConfirmEditText)
        }
    }

    private fun updatePasswordManually() {
        val countryZip = ZangiEngineUtils.getZipCode()
        // The stored phone identity, or an empty string when none is stored.
        val userIdPhone: String? = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")


        var regInfo: RegistrationInfo? = null
        // Email accounts look up registration info by the identity alone. Otherwise the zip code
        // is put in front, so zip "374" and identity "12345" give the key "37412345".
        if (AppUserManager.isHaveEmail) {
            regInfo =
                MainApplication.getCommonStorageService()?.getRegistrationInfoByUserId(userIdPhone)

        } else {
            regInfo =
                MainApplication.getCommonStorageService()?.getRegistrationInfoByUserId(countryZip + userIdPhone)

        }

        // Any non-zero isGeneratedPassword selects the change-password title. A missing record
        // selects the set-password title.
        if (regInfo != null && regInfo.isGeneratedPassword != 0) {
            screenTitle?.setText(R.string.my_account_change_password_title)
        } else {
            screenTitle?.setText(R.string.my_account_set_password_title)
        }
    }
}
