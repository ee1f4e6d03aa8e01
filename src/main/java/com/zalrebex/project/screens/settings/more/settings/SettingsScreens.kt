package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.R
import com.zalrebex.project.screens.TitledActivity
import com.zalrebex.project.screens.TitledScreen

// The More tab's screens that show only their title.

class LowDataUsageFragment : TitledScreen(R.string.low_bandwidch_mode_title)

class WebDeskFragment : TitledScreen(R.string.web_desk_text)

class HowToUseAppFragment : TitledScreen(R.string.how_to_use_zangi_text)

class ChatSettingsFragment : TitledScreen(R.string.chat_settings)

class PrivacySettingsFragment : TitledScreen(R.string.privacy_settings)

class ChooseLanguageFragment : TitledScreen(R.string.zangi_language)

class VirtualNetworkFragment : TitledScreen(R.string.virtual_network)

class AppFunctionalitySwitcher : TitledScreen(R.string.functionality_switcher)

class ServerFragment : TitledScreen(R.string.server_host)

class DataStorageActivity : TitledActivity(R.string.data_storage)
