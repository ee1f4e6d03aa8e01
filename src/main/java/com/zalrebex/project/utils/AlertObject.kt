package com.zalrebex.project.utils

object AlertObject {
    /** Answers a list dialog: the item tapped, or the items chosen. */
    interface DialogListItemClickDelegate {
        fun dialogItemClick(item: String)
        fun choosedSelections(selections: List<String>)
    }
}
