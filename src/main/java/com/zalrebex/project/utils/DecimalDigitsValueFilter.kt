package com.zalrebex.project.utils

import android.text.InputFilter
import android.text.Spanned

/** Keeps an amount field a decimal number with at most 4 digits after the point, as the transfer's seek bar writes it. */
class DecimalDigitsValueFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val text = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        return if (AMOUNT.matches(text)) null else dest.subSequence(dstart, dend)
    }

    companion object {
        private val AMOUNT = Regex("\\d*\\.?\\d{0,4}")
    }
}
