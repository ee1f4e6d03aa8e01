package com.zalrebex.project.screens.settings.more.settings

interface ScreenItemsOnClick {
    /** label is the row's label; view is the row. */
    fun itemOnClick(label: String?, view: ScreenTabItem?)
}
