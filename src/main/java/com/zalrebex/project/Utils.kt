package com.zalrebex.project

import android.widget.TextView

/** dp to px on this device's screen density. */
fun getDp(value: Float): Int = Math.round(value * MainApplication.mainContext.resources.displayMetrics.density)

fun getDp(value: Int): Int = getDp(value.toFloat())

@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

fun lerp(a: Float, b: Float, f: Float): Float = a + (b - a) * f

/** Shows the account line; a number gets its leading plus. */
fun TextView.setTextWithDividerIfNeeded(text: String?) {
    this.text = if (text != null && text.isNotEmpty() && text.all { it.isDigit() }) "+$text" else text
}
