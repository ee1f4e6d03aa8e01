package com.zalrebex.project.screens.sms

import com.zalrebex.project.screens.BaseActivity

/** The AppCompat base of the screens that show a conversation on their own. */
open class AppModeNotifierActivity : BaseActivity()
