/*
 * Shows one joined service read from the "SERVICES_OBJECT" argument. Its name becomes the activity
 * title, and a single padded TextView holds its nickname and description. A missing argument
 * leaves the title null and the text empty instead of failing.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen

/** One joined service, handed in the "SERVICES_OBJECT" argument: its name as the title, its nickname and description. */
class ServicesItemFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val serviceObject = arguments?.getSerializable("SERVICES_OBJECT") as ServiceObject?
        activity?.title = serviceObject?.name
        val textView = TextView(inflater.context)
        // The nickname gets an "@" prefix and null parts are dropped. For example, nickname "sam"
        // and description "Chat" give "@sam", a blank line, then "Chat"; a description alone shows
        // by itself.
        textView.text = listOfNotNull(serviceObject?.nickname?.let { "@$it" }, serviceObject?.description).joinToString("\n\n")
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.setTextColor(ContextCompat.getColor(inflater.context, R.color.color_black_text_color))
        textView.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        return textView
    }
}
