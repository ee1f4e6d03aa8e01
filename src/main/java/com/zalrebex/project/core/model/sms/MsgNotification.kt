/*
 * Carries a message notification's sender and chat through a Parcel. The constructor reads the
 * fields in the same order writeToParcel writes them, with isGroup stored as 1 or 0, so both sides
 * must change together.
 */
package com.zalrebex.project.core.model.sms

import android.os.Parcel
import android.os.Parcelable

/** A message notification: whom it is from and in which chat. */
class MsgNotification() : Parcelable {
    var jid: String? = null
    var displayEmail: String? = null
    var isGroup = false
    var displayNumber: String? = null
    var displayName: String? = null

    constructor(parcel: Parcel) : this() {
        jid = parcel.readString()
        displayEmail = parcel.readString()
        // Any value other than 1 reads as false.
        isGroup = parcel.readInt() == 1
        displayNumber = parcel.readString()
        displayName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(jid)
        parcel.writeString(displayEmail)
        parcel.writeInt(if (isGroup) 1 else 0)
        parcel.writeString(displayNumber)
        parcel.writeString(displayName)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives Java the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<MsgNotification> {
        override fun createFromParcel(parcel: Parcel) = MsgNotification(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MsgNotification>(size)
    }
}
