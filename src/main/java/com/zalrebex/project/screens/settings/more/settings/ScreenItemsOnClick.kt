package com.zalrebex.project.screens.settings.more.settings

interface ScreenItemsOnClick {
    /** arg is the row's label; view is the row. */
    fun itemOnClick(arg: String?, view: ScreenTabItem?)
}
