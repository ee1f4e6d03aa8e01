package com.zalrebex.project.screens.utils

/** The loader of contacts' avatars and initials (the More tab only declares one). */
class ContactAvatarAndInitialLoder
