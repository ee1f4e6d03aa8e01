package com.zalrebex.project.utils

import android.app.Activity
import android.content.res.ColorStateList
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat

object UIUtils {

    /** Text runs in the direction of the app's locale. */
    @JvmStatic
    fun setUITextDirection(textView: TextView?) {
        textView?.textDirection = View.TEXT_DIRECTION_LOCALE
    }

    @JvmStatic
    fun setUITextAlignment(textView: TextView?) {
        textView?.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /** show: the password in plain text; otherwise masked. The cursor stays at the end. */
    @JvmStatic
    fun setTransformationMethod(editText: EditText?, show: Boolean) {
        if (editText == null) return
        editText.transformationMethod =
            if (show) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        editText.setSelection(editText.text.length)
    }

    /** The background's tint follows the view's enabled state. */
    @JvmStatic
    fun setTextViewTint(textView: TextView?, activity: Activity?, enabledColorRes: Int, disabledColorRes: Int) {
        if (textView == null || activity == null) return
        textView.backgroundTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(ContextCompat.getColor(activity, enabledColorRes), ContextCompat.getColor(activity, disabledColorRes)))
    }
}
