package com.zalrebex.project.screens.contacts

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contacts.ZangiContact
import com.zalrebex.project.core.model.contacts.ZangiNumber
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * Picks contacts or numbers for one MultySelectType (argument TYPE): numbers to block (the blocked
 * ones ticked), contacts to add to or remove from the favourites, contacts to invite, numbers to
 * add to a call or to share into the open conversation. Done applies it (MultiSelectListFragmentClickListener).
 */
class MultiSelectListFragment : BaseScreen() {
    val MIN_ALLOWED_COUNT = 2
    val engine: Engine = Engine.getInstance()
    val mZipCode: String = ZangiEngineUtils.getZipCode()
    var multySelectType: MultySelectType? = null
    var multiSelectArrayList: ArrayList<MultiSelectListItem>? = null

    /** The number chosen for each selected contact that has several, by identifire. */
    val fvNumbers = HashMap<String, String>()
    var doneAsyncTask: AsyncTask<Void?, Boolean?, Boolean?>? = null
    var progressLayout: View? = null
    var actionButton: Button? = null

    val selectedList: List<ZangiContact>
        get() = multiSelectArrayList.orEmpty().filter { it.isSelected }.map { it.contact }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.multi_select_list, container, false)
        val type = MultySelectType.valueOf(requireArguments().getString(TYPE)!!)
        multySelectType = type
        activity?.setTitle(type.titleRes)
        val items = createItems(type)
        multiSelectArrayList = items
        val list = view.findViewById<ListView>(R.id.multi_select_list)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_multiple_choice, items.map {
            it.zangiNumber?.run { listOfNotNull(firstContact?.displayName, number).joinToString("  ") } ?: it.contact.displayName
        })
        items.forEachIndexed { i, item -> list.setItemChecked(i, item.isSelected) }
        list.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            item.isSelected = list.isItemChecked(position)
            if (item.isSelected && type == MultySelectType.INVITE && item.contact.contactNumbers.size > 1) {
                chooseNumber(item.contact)
            }
        }
        progressLayout = view.findViewById(R.id.progress_layout)
        actionButton = view.findViewById(R.id.action_button)
        actionButton!!.setOnClickListener(MultiSelectListFragmentClickListener(this))
        return view
    }

    /** Contacts for the favourites and invites, otherwise every number (for blocking, also the blocked ones no contact holds). */
    private fun createItems(type: MultySelectType): ArrayList<MultiSelectListItem> {
        val contacts = ContactsManager.contacts.value.orEmpty()
        val items = when (type) {
            MultySelectType.FAVORITE, MultySelectType.REMOVE_FROM_FAVORITE ->
                contacts.filter { ContactsManager.isFavorite(it) == (type == MultySelectType.REMOVE_FROM_FAVORITE) }.map { MultiSelectListItem(null, it, false) }
            MultySelectType.INVITE -> contacts.map { MultiSelectListItem(null, it, false) }
            else -> {
                val blocked = if (type == MultySelectType.BLOCK_CONTACTS) engine.zangiBlockContactService.allBlockNumbers.map { it.blockedNumber } else emptyList()
                val numbers = contacts.flatMap { it.contactNumbers }
                val others = (blocked - numbers.mapNotNull { it.fullNumber }.toSet()).map { ZangiNumber("+$it", it, null) }
                (numbers + others).map { MultiSelectListItem(it, it.firstContact, it.fullNumber in blocked) }
            }
        }
        return ArrayList(items)
    }

    private fun chooseNumber(contact: ZangiContact) {
        val numbers = contact.contactNumbers.mapNotNull { it.number }.toTypedArray()
        AlertDialogUtils.getAlertDialog(activity).setTitle(contact.displayName)
            .setItems(numbers) { _, which -> fvNumbers[contact.identifire] = numbers[which] }.show()
    }

    /** Stand-in: ends a call with a number about to be blocked, but the call engine is not here and no call is ever on. */
    fun hangUpCallWithBlockContact(list: List<String?>) {
        if (engine.zangiMediaRoutingService.isInCall()) {
            Log.i(TAG, "call with $list to end")
        }
    }

    /** Makes the contacts favourites on the FAVORITE screen, otherwise takes them out of the favourites. */
    fun addToFavorit(list: List<ZangiContact>) {
        for (contact in list) {
            ContactsManager.setFavorite(contact, multySelectType == MultySelectType.FAVORITE)
        }
    }

    fun back() {
        activity?.finish()
    }

    companion object {
        private val TAG = MultiSelectListFragment::class.java.simpleName
        const val TYPE = "com.zalrebex.project.MULTY_SELECT_TYPE"

        fun arguments(type: MultySelectType) = Bundle().apply { putString(TYPE, type.name) }
    }
}
