package com.zalrebex.project.screens.settings.roaming

import com.zalrebex.project.R
import com.zalrebex.project.screens.TitledScreen

/** Call forwarding: shows its title. */
class ScreenMyRoamings : TitledScreen(R.string.my_free_Roamings)
