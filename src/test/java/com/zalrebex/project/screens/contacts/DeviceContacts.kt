/*
 * Serves a fixed address book through Robolectric's provider registry under the contacts
 * authority, so the app's contact loading reads these rows instead of a real device. Tests call
 * install before anything loads contacts: it registers the provider, grants the permission and
 * sets the user's number and calling code, which number normalisation depends on. Writes are
 * accepted and ignored.
 */
package com.zalrebex.project.screens.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's address book in the tests: Ann with one number, Bob with two. */
class DeviceContacts : ContentProvider() {
    override fun onCreate() = true

    /**
     * Every row is returned whatever the uri, selection or sort; MatrixCursor.addRow throws unless
     * the projection has exactly three columns, which are filled by position.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply { ROWS.forEach { addRow(it) } }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val USER = "15550000"
        /**
         * Bob's two rows share id 2, so grouping by id yields one contact with two numbers.
         */
        private val ROWS = listOf(arrayOf("1", "Ann", "+1 555 0101"), arrayOf("2", "Bob", "055 0202"), arrayOf("2", "Bob", "+44 20 7946 0000"))

        /** Installs the address book with READ_CONTACTS granted, registers the user (calling code 1) and empties the app's list. */
        fun install() {
            Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
            ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, USER, true)
            ZangiConfigurationService.getInstance().putString(ZangiEngineUtils.ZIP_CODE_KEY, "1", true)
            ContactsManager.contacts.value = emptyList()
        }
    }
}
