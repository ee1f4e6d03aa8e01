/*
 * Lays out a More-tab row in code: an icon, a title with a description below it, and a progress
 * spinner at the end that stays hidden until showLogProgress turns it on. bind copies a model's
 * icon, texts and description visibility into the row.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ILoadingView

/** A row of the More tab: icon, label, description and a progress mark for the work it starts. */
class ScreenTabItem(context: Context) : LinearLayout(context), ILoadingView, ILogView {

    private val icon = ImageView(context)
    private val title = TextView(context)
    private val description = TextView(context)
    private val progress = ProgressBar(context)

    init {
        // RecyclerView.LayoutParams so that, as a list item, the row fills the list's width and
        // wraps its height.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.getDp(), 12.getDp(), 16.getDp(), 12.getDp())
        addView(icon, LayoutParams(24.getDp(), 24.getDp()))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        description.setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        texts.addView(title)
        texts.addView(description)
        // Zero width with weight 1 gives the texts all the space left between icon and spinner.
        val textsParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textsParams.marginStart = 16.getDp()
        addView(texts, textsParams)

        progress.visibility = View.GONE
        addView(progress, LayoutParams(24.getDp(), 24.getDp()))
    }

    fun bind(model: ScreenTabItemModel) {
        icon.setImageResource(model.iconRes)
        title.text = model.text
        description.text = model.textDesc
        // The model gives a View visibility constant, so a row can hide its description.
        description.visibility = model.descVisibility
    }

    override fun showLogProgress(show: Boolean) {
        // GONE rather than INVISIBLE, so the texts widen when the spinner is hidden.
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }
}
