/*
 * Builds one getting-started page in code: a centred title, a centred body text and an empty view
 * carrying the learn_more_button id. The owner finds that view by its id. The subclasses only
 * choose the title and text strings, so the pages differ in content, not layout.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/** One getting-started page: a title, its text and a learn-more button (the screen hides it). */
open class GettingStartedPageUI(context: Context, titleRes: Int, textRes: Int) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(getDp(24), getDp(16), getDp(24), 0)
        addView(TextView(context).apply {
            setText(titleRes)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        })
        addView(TextView(context).apply {
            setText(textRes)
            gravity = Gravity.CENTER
            setPadding(0, getDp(12), 0, getDp(12))
            setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        })
        // Only the id is set here, with no text, size or listener. Whatever uses the page must
        // find this view by R.id.learn_more_button.
        addView(TextView(context).apply { id = R.id.learn_more_button })
    }
}

class GettingStartedFirstPageUI(context: Context) : GettingStartedPageUI(context, R.string.getting_started_title_1, R.string.getting_started_text_1)

class GettingSartedSecondPageUi(context: Context) : GettingStartedPageUI(context, R.string.getting_started_title_2, R.string.getting_started_text_2)

class GettingStartedThirdPageUI(context: Context) : GettingStartedPageUI(context, R.string.getting_started_title_3, R.string.getting_started_text_3)

/**
 * Despite its name, this page shows title and text 4, and the next class shows 5.
 */
class GettingStartedSixthPageUI(context: Context) : GettingStartedPageUI(context, R.string.getting_started_title_4, R.string.getting_started_text_4)

class GettingStartedSeventhPageUI(context: Context) : GettingStartedPageUI(context, R.string.getting_started_title_5, R.string.getting_started_text_5)
