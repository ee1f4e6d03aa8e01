/*
 * Shows each ServiceObject of the given list as one plain TextView row, built in code and titled
 * with the service's name. Taps are forwarded to the delegate set through setDelegate. If no
 * delegate has been set, taps do nothing. The adapter reads the list it was handed directly, so
 * changes to that list appear only after the caller notifies the adapter.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/** The joined services, one row each; a tapped row goes to the delegate. */
class ServicesAdapter(private val list: ArrayList<ServiceObject>) : RecyclerView.Adapter<ServicesAdapter.ServiceHolder>() {
    /**
     * Null until setDelegate is called. The click listener reads this field at tap time, so a
     * delegate set after the rows were bound still gets their taps.
     */
    private var delegate: ServiceItemOnClick? = null

    class ServiceHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setDelegate(delegate: ServiceItemOnClick) {
        this.delegate = delegate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceHolder {
        val textView = TextView(parent.context)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.setTextColor(ContextCompat.getColor(parent.context, R.color.color_black_text_color))
        return ServiceHolder(textView)
    }

    override fun onBindViewHolder(holder: ServiceHolder, position: Int) {
        val serviceObject = list[position]
        holder.textView.text = serviceObject.name
        holder.textView.setOnClickListener { delegate?.itemOnClick(serviceObject) }
    }

    override fun getItemCount(): Int = list.size
}
