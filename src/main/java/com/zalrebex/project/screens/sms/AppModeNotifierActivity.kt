package com.zalrebex.project.screens.sms

import androidx.appcompat.app.AppCompatActivity

/** The AppCompat base of the screens that show a conversation on their own. */
open class AppModeNotifierActivity : AppCompatActivity()
