package com.zalrebex.project.core.model.contacts

/** A contact of the device's address book with its phone numbers. */
class ZangiContact(val identifire: String, val displayName: String?) {
    val contactNumbers = ArrayList<ZangiNumber>()

    val firstContactNumber: ZangiNumber?
        get() = contactNumbers.firstOrNull()
}
