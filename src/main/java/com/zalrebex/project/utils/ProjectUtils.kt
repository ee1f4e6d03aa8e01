package com.zalrebex.project.utils

object ProjectUtils {
    /** R.string.password_validation_rule: at least 8 characters, with letters and digits. */
    @JvmStatic
    fun isValidPassword(password: String): Boolean =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }
}
