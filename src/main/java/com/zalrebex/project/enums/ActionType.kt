package com.zalrebex.project.enums

/** What picking a number from a contact's numbers does. */
enum class ActionType {
    MESSAGE
}
