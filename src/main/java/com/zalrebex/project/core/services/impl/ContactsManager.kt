/*
 * Keeps the address-book contacts in LiveData. loadOrInportContacts queries the device's phone
 * numbers on a background thread, groups them into one contact per contact id and posts the list.
 * Favourites are a set of contact identifiers kept in the configuration service. setFavorite saves
 * that set and posts the current list again so observers redraw.
 */
package com.zalrebex.project.core.services.impl

import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.lifecycle.MutableLiveData
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contacts.ZangiContact
import com.zalrebex.project.core.model.contacts.ZangiNumber
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.asyncThread

/** The app's list of contacts, read from the device's address book, and which of them are favourites (a change posts the list again). */
object ContactsManager {
    private const val FAVORITES_KEY = "com.zalrebex.project.FAVORITE_CONTACTS"

    val contacts = MutableLiveData<List<ZangiContact>>(emptyList())

    /** Reads the device's contacts and their phone numbers into contacts, off the main thread (needs READ_CONTACTS). */
    @JvmStatic
    fun loadOrInportContacts() = asyncThread {
        // Insertion order keeps the query's sorting by display name, so contacts come out
        // alphabetically.
        val byId = LinkedHashMap<String, ZangiContact>()
        // The zip code is read once per load and used for every number's E.164 form.
        val zip = ZangiEngineUtils.getZipCode()
        MainApplication.mainContext.contentResolver.query(Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)?.use {
            while (it.moveToNext()) {
                // A contact's name comes from its first row; later rows with the same id only add
                // numbers.
                val contact = byId.getOrPut(it.getString(0)) { ZangiContact(it.getString(0), it.getString(1)) }
                val number = it.getString(2)
                contact.contactNumbers.add(ZangiNumber(number, ZangiEngineUtils.getE164WithoutPlus(number, zip, false), contact))
            }
        }
        // If the query returns null, an empty list is posted and replaces the previous one.
        contacts.postValue(byId.values.toList())
    }

    /**
     * Returns null when no contact has that identifier.
     */
    fun getContact(identifire: String?) = contacts.value?.firstOrNull { it.identifire == identifire }

    private val favorites: MutableSet<String>
        get() = ZangiEngine.getInstance().configurationService.getStringSet(FAVORITES_KEY)

    fun isFavorite(contact: ZangiContact) = contact.identifire in favorites

    fun setFavorite(contact: ZangiContact, isFavorite: Boolean) {
        val set = favorites
        if (isFavorite) set.add(contact.identifire) else set.remove(contact.identifire)
        ZangiEngine.getInstance().configurationService.putStringSet(FAVORITES_KEY, set, true)
        // LiveData notifies observers even though the same list is posted again.
        contacts.postValue(contacts.value)
    }
}
