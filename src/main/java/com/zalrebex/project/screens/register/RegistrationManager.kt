/*
 * The calls registration screens make on their host: toolbar and title, password state, and moving
 * to another step; RegistrationActivity implements it, with setTitle met by the activity's own
 * method.
 */
package com.zalrebex.project.screens.register

/** What the registration screens ask of their host. */
interface RegistrationManager {
    fun setTitle(titleId: Int)
    fun setToolbarVisibility(visible: Boolean)
    fun setBackIconVisibility(visible: Boolean)
    fun setPassword(password: String)
    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)
    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    val isNewUser: Boolean
    fun show(stackEnum: RegistrationActivity.StackEnum)
    fun gettingStartedEnded()
}
