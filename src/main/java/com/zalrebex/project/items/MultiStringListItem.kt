package com.zalrebex.project.items

/** One choice of a list dialog and whether it is the current one. */
class MultiStringListItem(val text: String, val isSelected: Boolean)
