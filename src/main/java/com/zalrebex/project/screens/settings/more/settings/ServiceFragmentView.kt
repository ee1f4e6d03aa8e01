/*
 * Builds the services screen in code as a vertical stack of a progress bar, the joined-services
 * description, the not-joined text and the list of joined services. All four are exposed so the
 * owner can set the list's adapter and switch their visibility; as built, every part but the
 * progress bar is visible.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.SimpleTextView

/** The services screen: the joined list under its description, or the not-joined text; a progress bar while loading. */
class ServiceFragmentView(context: Context) : LinearLayout(context) {
    val joinedDesc = SimpleTextView(context)
    val notJoinedService = TextView(context)
    val progressBar = ProgressBar(context)
    val joinedServiceRecyclerView = RecyclerView(context)

    init {
        orientation = VERTICAL
        joinedDesc.setText(R.string.servics_desc)
        joinedDesc.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        joinedDesc.setPadding(getDp(16), getDp(16), getDp(16), getDp(8))
        notJoinedService.setText(R.string.not_joined_services)
        notJoinedService.setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        notJoinedService.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        notJoinedService.setPadding(getDp(16), getDp(24), getDp(16), getDp(24))
        // Hidden until the owner shows it during loading.
        progressBar.visibility = GONE
        // The list needs a layout manager before it can show any item.
        joinedServiceRecyclerView.layoutManager = LinearLayoutManager(context)
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(joinedDesc)
        addView(notJoinedService)
        // Match-parent height lets the list take the space below the texts.
        addView(joinedServiceRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
