/*
 * Builds the message-preview row in code as a vertical stack: a fixed black title at 16sp, then a
 * blue description whose text the owner sets through setDescription.
 */
package com.zalrebex.project.screens.contacts

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** The contact's message-preview row: its title and the current setting under it. */
class NotificationPreviewLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Held as a field, unlike the title, because it is the only part that changes after
     * construction.
     */
    private val description = TextView(context)

    init {
        orientation = VERTICAL
        addView(TextView(context).apply {
            setText(R.string.preview)
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        })
        description.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        addView(description)
    }

    fun setDescription(text: String) {
        description.text = text
    }
}
