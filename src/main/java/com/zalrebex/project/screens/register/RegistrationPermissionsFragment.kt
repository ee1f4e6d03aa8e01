/*
 * A registration step screen that shows one of three pages (contacts permission, storage
 * permission or the auto-PIN success page), chosen from the "reg_permisison_id" argument, and
 * moves the registration stack forward on button presses. onCreateView builds the view, binds the
 * buttons and fills title, image and text through changeUI. The continue and decline listeners
 * then branch on stackEnum and ask screenManager, the hosting RegistrationActivity, to show the
 * next step. The usual order is success page, contacts, storage, add profile. On Android M and
 * later, the storage step first passes through the battery-optimisation settings request, and
 * onActivityResult resumes at add profile.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.project.utils.UIUtils

class RegistrationPermissionsFragment: BaseScreen() {

    private var headerText: TextView? = null
    /**
     * Filled from the fragment arguments in onCreateView; while it stays null, both button
     * listeners do nothing.
     */
    var stackEnum: RegistrationActivity.StackEnum? = null
    private var continueBtn: TextView? = null
    private var declineBtn: TextView? = null
    private var approveBtn: TextView? = null
    private var createView: RegistrationPermissionFragmentUI? = null
    private var permissionDescText: TextView? = null
    private var permissionImage: ImageView? = null
    /**
     * Read only by the single sign-on listeners, together with screenEnum.
     */
    var loginPagesListener: LoginPagesListener? = null
    var screenEnum: LoginActivity.ScreenEnum? = null
    /**
     * Request code passed to startActivityForResult in whiteListRequest and matched again in
     * onActivityResult.
     */
    private val WHITE_LIST_REQUEST_CODE = 9417

    /**
     * showLink chooses between the description link and the continue button, so a page shows
     * exactly one of them.
     */
    fun changeUI(title: String, @DrawableRes imageResId: Int, description: String, showLink: Boolean) {
        headerText?.text = title
        createView?.hasContinueBtn = !showLink
        // Layout is requested again so the view picks up the changed hasContinueBtn flag.
        createView?.requestLayout()
        permissionImage?.setImageResource(imageResId)
        if (showLink) {
            createView?.permissionDesclink?.visibility = View.VISIBLE
            createView?.permissionDesclink?.setOnClickListener { }
        } else {
            createView?.permissionDesclink?.visibility = View.GONE
        }
        permissionDescText?.text = description
    }

    /**
     * Opens the system prompt for exempting this package from battery optimisation, then continues
     * to add profile. The result is the same either way: directly when no prompt is shown, or
     * through onActivityResult after it.
     */
    @SuppressLint("BatteryLife")
    fun whiteListRequest() {
        val opContext = context
        var packageName = "com.zalrebex.project"
        // Falls back to the fixed package name when the fragment is detached or the context
        // reports an empty name.
        if (opContext != null && !TextUtils.isEmpty(opContext.packageName)) {
            packageName = opContext.packageName
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:$packageName")
        val context = MainApplication.mainContext
        val packageManager = context.packageManager
        // getSystemService(Class) needs API 23, which the continue listener checks before calling
        // this method.
        val powerManager = context.getSystemService(PowerManager::class.java)
        // The prompt is skipped when the app is already exempt or no activity can handle the
        // intent, so registration never stalls here.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName) && intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, WHITE_LIST_REQUEST_CODE)
        }
        else{
            screenManager?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
        }
    }

    /**
     * Builds the page in code rather than from XML, using the application context when the
     * fragment has no context yet.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        context?.let {
            createView = RegistrationPermissionFragmentUI(it)
        } ?: let {
            createView = RegistrationPermissionFragmentUI(MainApplication.mainContext)
        }
        screenManager?.setToolbarVisibility(false)
        screenManager?.setBackIconVisibility(false)
        continueBtn = createView?.continueBtn
        declineBtn = createView?.declineBtn
        approveBtn = createView?.approveBtn
        headerText = createView?.titleTextView
        permissionDescText = createView?.permissionDesc
        permissionImage = createView?.imageView

        continueBtn?.setOnClickListener(continueBtnClickListener)
        // Continue and approve share one listener, so both buttons advance the flow in the same
        // way.
        approveBtn?.setOnClickListener(continueBtnClickListener)
        declineBtn?.setOnClickListener(declineBtnClickListener)

        UIUtils.setTextViewTint(continueBtn, activity, R.color.app_main_blue_color, R.color.app_main_color_transparent_50)
        arguments?.let {
            // Once arguments exist, the key must be present: a missing value makes the non-null
            // cast throw.
            stackEnum = (it.getSerializable("reg_permisison_id") as RegistrationActivity.StackEnum)
            stackEnum?.let {
                when(it){
                    RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN ->{
                        val title = resources.getString(R.string.permission_contact_title)
                        val description = resources.getString(R.string.permission_contact)
                        // Only the contacts page shows the link; storage and success pages show
                        // the continue button instead.
                        changeUI(title, R.drawable.ic_contacts_permission, description, true)
                    }
                    RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN ->{
                        val title = resources.getString(R.string.permission_storage_title)
                        val description = resources.getString(R.string.permission_storage)
                        changeUI(title, R.drawable.ic_storage_permission, description, false)
                    }
                    RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN ->{
                        val title = resources.getString(R.string.reg_congratulations_title)
                        val description = resources.getString(R.string.reg_congratulations_text)
                        changeUI(title, R.drawable.congratulations, description, false)
                    }
                    else ->{}
                }
            }
        }
        return createView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout change the view's y is set to heightView, so the whole page is shifted
        // down by that height. The !! throws if heightView is null.
        createView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            createView?.let {
                it.y = createView?.heightView!!.toFloat()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Opens the URL in an external viewer only when the network service reports online; otherwise
     * a "not connected" toast is shown. Failures such as no matching activity are logged and not
     * rethrown.
     */
    fun onLinkClick(url: String) {
        try {
            val networkService = Engine.getInstance().networkService
            if (networkService.isOnline) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } else {
                activity?.let { showCustomToast(it, R.string.not_connected) }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result code, accepted or refused, leads to the add-profile screen, so declining the
        // exemption does not block registration.
        if (requestCode == WHITE_LIST_REQUEST_CODE){
            screenManager?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
        }
        else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Advances from the current page only once the needed permission check passes. A false result
     * leaves the user on this page, and any later step is up to the callback passed to the check.
     */
    private val continueBtnClickListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            stackEnum?.let {
                when(it){
                    RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN ->{
                        if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1007, hasStoragePermissionCallback(this@RegistrationPermissionsFragment))){
                            // Below M there is no battery-optimisation exemption to request, so
                            // the flow goes straight to add profile.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                whiteListRequest()
                            }
                            else{
                                screenManager?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
                            }
                        }
                    }
                    RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN ->{
                        if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1016, hasContactsPermissionCallback(this@RegistrationPermissionsFragment))){
                            // With contacts granted, the next step is the storage page.
                            screenManager?.show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
                        }
                    }
                    RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN ->{
                        // If this check passes, contacts are loaded and the contacts permission
                        // screen is skipped for the storage one.
                        if (ZangiPermissionUtils.hasPermission(activity, 1006, false, null)) {
                            ContactsManager.loadOrInportContacts()
                            screenManager?.show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
                            return
                        }
                        // Reached when the contacts check fails, so the user is sent to the
                        // contacts permission page to be asked.
                        screenManager?.show(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN)
                    }

                    else ->{}
                }
            }
        }

    }

    /**
     * Single sign-on variant that moves through LoginActivity pages via loginPagesListener instead
     * of screenManager. Contacts goes to storage and storage goes to add profile; nothing happens
     * if either the listener or screenEnum is null.
     */
    private val continueButtonClickListenerFromSingleSignOn: View.OnClickListener =
            View.OnClickListener{
                this@RegistrationPermissionsFragment.loginPagesListener?.let { listener ->
                    this@RegistrationPermissionsFragment.screenEnum?.let { pageEnum ->
                        when(pageEnum){
                            LoginActivity.ScreenEnum.CONTACTS_PERMISSION -> {
                                listener.showScreen(LoginActivity.ScreenEnum.STORAGE_PERMISSION)
                            }
                            LoginActivity.ScreenEnum.STORAGE_PERMISSION -> {
                                listener.showScreen(LoginActivity.ScreenEnum.ADD_PROFILE)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }


    /**
     * Declining never blocks registration: each page simply moves to the next one without asking
     * for the permission. Storage goes to add profile, contacts to storage, and the success page
     * to contacts.
     */
    private val declineBtnClickListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            stackEnum?.let {
                when(it){
                    RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN ->{
                        screenManager?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
                    }
                    // Unlike the other branches, this one casts activity directly, so it throws if
                    // the fragment is detached or hosted elsewhere.
                    RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN ->{
                        (activity as RegistrationActivity).show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
                    }
                    RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                        screenManager?.show(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN)
                    }
                    else -> {

                    }

                }
            }

        }

    }

    /**
     * Decline in the single sign-on flow follows the same transitions as its continue listener, so
     * the choice does not change the next page.
     */
    private val declineButtonClickListenerFromSingleSignOn: View.OnClickListener =
            View.OnClickListener{
                this@RegistrationPermissionsFragment.loginPagesListener?.let { listener ->
                    this@RegistrationPermissionsFragment.screenEnum?.let { pageEnum ->
                        when(pageEnum){
                            LoginActivity.ScreenEnum.CONTACTS_PERMISSION -> {
                                listener.showScreen(LoginActivity.ScreenEnum.STORAGE_PERMISSION)
                            }
                            LoginActivity.ScreenEnum.STORAGE_PERMISSION -> {

                                listener.showScreen(LoginActivity.ScreenEnum.ADD_PROFILE)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }

    /**
     * The host activity seen as the registration manager. It is null when the fragment is
     * detached, and the cast throws if the host is a different activity type.
     */
    val screenManager: RegistrationManager?
        get() = activity as RegistrationActivity?

    companion object {
        // Logging tag used by onLinkClick and exposed to callers through getTAG.
        private var TAG = "RegistrationPermissionsFragment"
        fun getTAG(): String {
            return TAG
        }
    }

}
