package com.zalrebex.project

import com.zalrebex.project.screens.TitledActivity

/** Why the app: shows its title. */
class WhyZangiFragmentActivity : TitledActivity(R.string.why_zangi_title)
