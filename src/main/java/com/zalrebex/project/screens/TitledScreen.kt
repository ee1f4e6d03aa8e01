package com.zalrebex.project.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** A screen that shows only its title. */
open class TitledScreen(private val titleRes: Int) : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(titleRes)
        return FrameLayout(inflater.context)
    }
}
