/*
 * Declares the More tab's settings screens. LowDataUsageFragment appends one switch, bound to the
 * stored low-bandwidth setting, to the layout TitledScreen builds. Each of the other classes only
 * passes its title string to TitledScreen, or to TitledActivity for DataStorageActivity.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.TitledActivity
import com.zalrebex.project.screens.TitledScreen

/** Low data usage: one switch for the stored TURN_ON_LOW_BANDWIDTH_MODE, which ScreenTabMore reloads on return. */
class LowDataUsageFragment : TitledScreen(R.string.low_bandwidch_mode_title) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast relies on TitledScreen's view being a ViewGroup, so the switch can be added
        // after what that layout already holds.
        val layout = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        layout.addView(SwitchCompat(inflater.context).apply {
            setText(R.string.low_bandwidch_mode_text)
            // A setting that was never stored reads as off.
            isChecked = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
            setPadding(16.getDp(), 16.getDp(), 16.getDp(), 16.getDp())
            // The listener is attached after isChecked is set, so loading the stored value does
            // not write it back. Each later toggle is saved at once as the string "true" or
            // "false".
            setOnCheckedChangeListener { _, isChecked -> getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, isChecked.toString()) }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return layout
    }
}

// The More tab's other screens show only their title.

class WebDeskFragment : TitledScreen(R.string.web_desk_text)

class HowToUseAppFragment : TitledScreen(R.string.how_to_use_zangi_text)

class ChatSettingsFragment : TitledScreen(R.string.chat_settings)

class PrivacySettingsFragment : TitledScreen(R.string.privacy_settings)

class ChooseLanguageFragment : TitledScreen(R.string.zangi_language)

class VirtualNetworkFragment : TitledScreen(R.string.virtual_network)

class AppFunctionalitySwitcher : TitledScreen(R.string.functionality_switcher)

class ServerFragment : TitledScreen(R.string.server_host)

class DataStorageActivity : TitledActivity(R.string.data_storage)
