package com.zalrebex.project.enums

import com.zalrebex.project.R

/** What the contacts multi-selection screen does with the chosen items; titleRes names it. */
enum class MultySelectType(val titleRes: Int) {
    BLOCK_CONTACTS(R.string.block_contacts),
    FAVORITE(R.string.add_to_favorites),
    REMOVE_FROM_FAVORITE(R.string.remove_from_favorites),
    INVITE(R.string.invite),
    ADD_CALL_PARTICIPANTS(R.string.add_call_participants),
    CONTACT_FORWARD(R.string.share_contact)
}
