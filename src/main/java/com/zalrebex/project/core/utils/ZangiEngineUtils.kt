package com.zalrebex.project.core.utils

import com.zalrebex.project.ZangiEngine

object ZangiEngineUtils {
    const val ZIP_CODE_KEY = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b"

    /** The registered user's country calling code, "" when unknown. */
    @JvmStatic
    fun getZipCode(): String = ZangiEngine.getInstance().configurationService.getString(ZIP_CODE_KEY, "") ?: ""

    /**
     * The number in E.164 form without its plus: a number given with "+" or "00" keeps its own
     * country code, a national one (a leading 0 dropped) gets zip in front. withCheck also refuses
     * numbers that are too short or too long to be real.
     */
    @JvmStatic
    fun getE164WithoutPlus(number: String?, zip: String?, withCheck: Boolean): String? {
        if (number == null) return null
        val plain = number.filter { it.isDigit() || it == '+' }
        val digits = when {
            plain.startsWith("+") -> plain.substring(1)
            plain.startsWith("00") -> plain.substring(2)
            plain.startsWith("0") -> (zip ?: "") + plain.substring(1)
            !zip.isNullOrEmpty() && !plain.startsWith(zip) -> zip + plain
            else -> plain
        }.filter { it.isDigit() }
        if (withCheck && (digits.length < 7 || digits.length > 15)) return null
        return digits
    }

    /** The registered user's id (the number), or def when nobody is registered. */
    @JvmStatic
    fun getCurrentRegisteredUserId(def: String): String = AppUserManager.userNumber ?: def
}
