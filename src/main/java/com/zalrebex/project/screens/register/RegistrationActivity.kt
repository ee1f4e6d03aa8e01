/*
 * Hosts the registration flow as fragments swapped in one full-screen container, and keeps the
 * identity and password choices the screens collect so later screens and the final save can read
 * them. Screens move the flow on through show, which maps each step to its fragment and keeps a
 * back stack until registration succeeds. registrationCompleted stores the user's data and shows
 * the success step; registrationEnded opens the home screen.
 */
package com.zalrebex.project.screens.register

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseActivity
import com.zalrebex.project.screens.HomeActivity

/** Registration: getting started, sign-in by number or e-mail, the code, permissions, profile. */
class RegistrationActivity : BaseActivity(), RegistrationManager {

    enum class StackEnum {
        REGISTER_USER, CREATE_PASSWORD, SET_PASSWORD, PIN_CODE, AUTO_PIN_SUCCESS_SCREEN,
        CONTACTS_PERMISSION_SCREEN, STORAGE_PERMISSION_SCREEN, ADD_PROFILE_SCREEN
    }

    enum class RegCurrentScreenEnum { NONE }

    private var regCurrentScreen = RegCurrentScreenEnum.NONE
    private var newPassword: String? = null
    /**
     * Saved as 1 in the registration info when set, 0 otherwise.
     */
    private var isGeneratedPassword = false
    private var isForgetPassword = false
    override var isNewUser = false

    /** The user signing in: the number (E.164 without plus) and its country code, or the e-mail. */
    var number: String? = null
    /**
     * Null in e-mail mode; saved under the zip-code key at completion.
     */
    var zipCode: String? = null
    var email: String? = null
    val password: String?
        get() = newPassword

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        // On recreation the fragment manager restores the shown fragments, so the first screen is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, GettingStartedScreen()).commit()
        }
    }

    override fun setToolbarVisibility(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }

    override fun setBackIconVisibility(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    override fun setPassword(password: String) {
        newPassword = password
    }

    override fun setIsGeneratedPassword(isGeneratedPassword: Boolean) {
        this.isGeneratedPassword = isGeneratedPassword
    }

    override fun getIsForgetPassword(): Boolean = isForgetPassword

    override fun setIsForgetPassword(isForgetPassword: Boolean) {
        this.isForgetPassword = isForgetPassword
    }

    fun setRegCurrentScreenEnum(screen: RegCurrentScreenEnum) {
        regCurrentScreen = screen
    }

    override fun gettingStartedEnded() = show(StackEnum.REGISTER_USER)

    override fun show(stackEnum: StackEnum) {
        val fragment: Fragment = when (stackEnum) {
            StackEnum.REGISTER_USER -> EnterUserIdScreen()
            StackEnum.CREATE_PASSWORD -> CreatePasswordScreen()
            // Both steps use the code screen.
            StackEnum.SET_PASSWORD, StackEnum.PIN_CODE -> EnterPinScreen()
            StackEnum.ADD_PROFILE_SCREEN -> AddProfileScreen()
            else -> RegistrationPermissionsFragment().apply {
                arguments = Bundle().apply { putSerializable("reg_permisison_id", stackEnum) }
            }
        }
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
        // Once registered, the sign-in pages are dropped: back from "Congratulations" leaves.
        if (stackEnum == StackEnum.AUTO_PIN_SUCCESS_SCREEN) {
            // The pop is queued ahead of the replace below and runs first.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /** The code was right: the user is registered under userId. */
    fun registrationCompleted(userId: String) {
        val configuration = ZangiEngine.getInstance().configurationService
        configuration.putString(ZangiEngineUtils.ZIP_CODE_KEY, zipCode, true)
        configuration.putString(AppUserManager.EMAIL_KEY, email, true)
        // The user id from the server is saved under the number key.
        configuration.putString(AppUserManager.NUMBER_KEY, userId, true)
        MainApplication.getCommonStorageService().saveRegistrationInfo(RegistrationInfo(userId, if (isGeneratedPassword) 1 else 0))
        show(StackEnum.AUTO_PIN_SUCCESS_SCREEN)
    }

    fun registrationEnded() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes registration from the task, so back from home does not return here.
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Also passed to ZangiPermissionUtils, whose OnPermissionResult interface the
        // permission-step callbacks implement.
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts as back, popping the last registration step.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
