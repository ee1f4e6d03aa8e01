package com.zalrebex.project.screens

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.settings.more.settings.AppearanceFragmentScreen

/** Hosts AppearanceFragmentScreen: its switch and theme rows store the keys it shows and set the night mode. */
class AppearanceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.appearance)
        showScreen()
    }

    private fun showScreen() {
        val configuration = ZangiConfigurationService.getInstance()
        // The screen ticks the row of the stored system mode while the system colours are followed.
        if (configuration.getBoolean("SYSTEM_COLOR_ENABLE", true)) {
            configuration.putInt("SYSTEM_COLOR_MODE", Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK, true)
        }
        val screen = AppearanceFragmentScreen(this)
        screen.switcher.setOnCheckedChangeListener { _, isChecked ->
            configuration.putBoolean("SYSTEM_COLOR_ENABLE", isChecked, true)
            changed()
        }
        screen.tvClassic.setOnClickListener { chooseTheme(false) }
        screen.tvDark.setOnClickListener { chooseTheme(true) }
        setContentView(screen)
    }

    private fun chooseTheme(dark: Boolean) {
        val configuration = ZangiConfigurationService.getInstance()
        configuration.putBoolean("SYSTEM_COLOR_ENABLE", false, true)
        configuration.putBoolean("DARK_MODE_ENABLE", dark, true)
        changed()
    }

    private fun changed() {
        applyNightMode()
        showScreen()
    }

    companion object {
        /** The theme the stored keys choose: the system's, else dark or classic. */
        fun applyNightMode() {
            val configuration = ZangiConfigurationService.getInstance()
            AppCompatDelegate.setDefaultNightMode(when {
                configuration.getBoolean("SYSTEM_COLOR_ENABLE", true) -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                configuration.getBoolean("DARK_MODE_ENABLE", false) -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_NO
            })
        }
    }
}
