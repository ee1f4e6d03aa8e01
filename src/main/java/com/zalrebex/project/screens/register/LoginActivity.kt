package com.zalrebex.project.screens.register

/** The single-sign-on host is not part of this app; its pages' names are what the screens refer to. */
class LoginActivity private constructor() {
    enum class ScreenEnum { CONTACTS_PERMISSION, STORAGE_PERMISSION, ADD_PROFILE }
}
