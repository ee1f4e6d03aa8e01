/*
 * Builds the password form in code as a vertical LinearLayout: title, password field, confirm
 * field, a show-password checkbox and a Continue button. The views are created in init and exposed
 * through the nullable properties. The owning screen uses them to set the title, watch the fields,
 * toggle masking and enable Continue. This class adds no listeners itself.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/** The password screen: its title, the password twice, show password and Continue (off until filled). */
class CreatePasswordScreenUI(context: Context) : LinearLayout(context) {
    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    var confirmPassword: EditText? = null
    var showPasswordCheckBox: CheckBox? = null
    var continueBtn: TextView? = null

    init {
        orientation = VERTICAL
        setPadding(getDp(16), 0, getDp(16), 0)
        titleText = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        }
        // The keyboard action is Next on the first field and Done on the confirm field. The fixed
        // ids also let Android save and restore each field's text when the view is recreated.
        passwordEditText = createPasswordField(R.id.password_edit_text, R.string.enter_your_password, EditorInfo.IME_ACTION_NEXT)
        confirmPassword = createPasswordField(R.id.password_confirm_edit_text, R.string.confirm_password_text_fild, EditorInfo.IME_ACTION_DONE)
        showPasswordCheckBox = CheckBox(context).apply { setText(R.string.show_password) }
        continueBtn = TextView(context).apply {
            setText(R.string.continue_txt)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setBackgroundResource(R.drawable.reg_continue_btn_shape_selector)
            // Starts disabled. Nothing here enables it, so the owner must do so once the fields
            // are filled.
            isEnabled = false
        }
        addView(titleText)
        addView(passwordEditText)
        addView(confirmPassword)
        addView(showPasswordCheckBox)
        addView(continueBtn, LayoutParams(LayoutParams.MATCH_PARENT, getDp(44)).apply { topMargin = getDp(16) })
    }

    private fun createPasswordField(viewId: Int, hintRes: Int, action: Int) = EditText(context).apply {
        id = viewId
        setHint(hintRes)
        // Masked, single-line text. Masking can be switched later by changing the field's
        // transformation method.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        imeOptions = action
        setSingleLine()
    }
}
