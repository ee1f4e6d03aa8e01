package com.zalrebex.project.screens.settings.more.settings

/** One row of the More tab: label, description (shown with descVisibility), icon and badge. */
class ScreenTabItemModel(var text: String?, var textDesc: String?, val iconRes: Int, val descVisibility: Int, val badge: Int)
