package com.zalrebex.project.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalrebex.project.core.model.contacts.ZangiContact
import com.zalrebex.project.core.model.contacts.ZangiNumber

/** Every number of the contact (LOAD_TYPE.ALL), one row each. The two flags change nothing in this list. */
class NumbersBottomSheetAdapter(activity: Activity?, contact: ZangiContact?, loadType: LOAD_TYPE, isMessage: Boolean, isCall: Boolean) :
    ArrayAdapter<ZangiNumber>(activity!!, android.R.layout.simple_list_item_1, contact?.contactNumbers.orEmpty()) {

    enum class LOAD_TYPE {
        ALL
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)!!.number }
}
