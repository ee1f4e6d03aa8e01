/*
 * Shows the contacts as a plain list that is rebuilt each time the shared contact data changes,
 * and opens the contact's info screen on a tap. Loading starts only once the read-contacts
 * permission is held, either right away or after the permission answer arrives. The options menu
 * offers every multi-selection type except forwarding, and a chosen item opens the multi-selection
 * list for that type.
 */
package com.zalrebex.project.screens.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.BaseScreen

/** The home screen's Contacts tab: the device's contacts (favourites starred); a tap opens one, the menu the multi-selection screens. */
class ScreenTabContacts : BaseScreen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // Tied to the view's lifecycle, so updates stop when the view is destroyed; each update
        // replaces the adapter, which keeps list positions in step with the contacts value that a
        // tap reads.
        ContactsManager.contacts.observe(viewLifecycleOwner) { contacts ->
            list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1,
                contacts.map { (if (ContactsManager.isFavorite(it)) "★ " else "") + it.displayName })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val arguments = Bundle().apply { putString(ContactInfoFragmentView.CONTACT_ID, ContactsManager.contacts.value!![position].identifire) }
            screenService.showFragment(ContactInfoFragmentView::class.java, arguments)
        }
        if (ContextCompat.checkSelfPermission(inflater.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactsManager.loadOrInportContacts()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 0)
        }
        return list
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, or an empty result such as a cancelled request, loads nothing.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            ContactsManager.loadOrInportContacts()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        for (type in MENU) {
            // The type's ordinal is the item id, which onOptionsItemSelected maps back to the
            // type.
            menu.add(Menu.NONE, type.ordinal, Menu.NONE, type.titleRes)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val type = MENU.firstOrNull { it.ordinal == item.itemId } ?: return super.onOptionsItemSelected(item)
        screenService.showFragment(MultiSelectListFragment::class.java, MultiSelectListFragment.arguments(type))
        return true
    }

    companion object {
        private val MENU = MultySelectType.values().filter { it != MultySelectType.CONTACT_FORWARD }
    }
}
