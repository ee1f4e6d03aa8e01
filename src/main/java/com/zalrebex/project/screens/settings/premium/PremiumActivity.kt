package com.zalrebex.project.screens.settings.premium

import com.zalrebex.project.R
import com.zalrebex.project.screens.TitledActivity

/** Premium: shows its title. */
class PremiumActivity : TitledActivity(R.string.premium)
