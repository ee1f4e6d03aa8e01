package com.zalrebex.project.screens.stikers

import com.zalrebex.project.R
import com.zalrebex.project.screens.TitledActivity

/** The sticker store: shows its title. */
class StickersTabActivity : TitledActivity(R.string.stickers_store_text)
