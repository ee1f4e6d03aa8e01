package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** The chat background preview on the appearance screen. */
class AppearanceBackground(context: Context) : View(context) {
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.chat_background_color))
    }
}
