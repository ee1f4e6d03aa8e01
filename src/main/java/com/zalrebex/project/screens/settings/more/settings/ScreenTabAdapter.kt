/*
 * Binds each model to a ScreenTabItem row and forwards taps, with the row's label and view, to a
 * single delegate that may be set or cleared at any time.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The More tab's rows; a tap hands the row's label to the delegate. */
class ScreenTabAdapter(private val activity: Activity, val items: ArrayList<ScreenTabItemModel>) : RecyclerView.Adapter<ScreenTabAdapter.Holder>() {

    private var delegate: ScreenItemsOnClick? = null

    class Holder(val item: ScreenTabItem) : RecyclerView.ViewHolder(item)

    fun setDelegate(delegate: ScreenItemsOnClick?) {
        this.delegate = delegate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ScreenTabItem(activity))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = items[position]
        holder.item.bind(model)
        // Set on every bind, so a recycled row reports the model it now shows; with no delegate a
        // tap does nothing.
        holder.item.setOnClickListener { delegate?.itemOnClick(model.text, holder.item) }
    }

    override fun getItemCount() = items.size
}
