package com.zalrebex.project.utils

/** A plain text view. */
typealias SimpleTextView = android.widget.TextView
