/*
 * Each property reads the engine configuration afresh, so a changed identity shows up at once.
 */
package com.zalrebex.project.core.utils

import com.zalrebex.project.ZangiEngine

/** The registered user, as the configuration holds it. */
object AppUserManager {
    const val NUMBER_KEY = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b"
    const val EMAIL_KEY = "IDENTITY_EMAIL.com.beint.zangi.core.c.b"

    val userNumber: String?
        get() = ZangiEngine.getInstance().configurationService.getString(NUMBER_KEY, null)

    val userEmail: String?
        get() = ZangiEngine.getInstance().configurationService.getString(EMAIL_KEY, null)

    val isHaveEmail: Boolean
        get() = !userEmail.isNullOrEmpty()

    /**
     * Registration is judged by the number alone, so a user known only by e-mail counts as
     * unregistered.
     */
    val isRegistered: Boolean
        get() = !userNumber.isNullOrEmpty()
}
