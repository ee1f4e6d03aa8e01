/*
 * Tests the appearance screen, which the activity puts as the first child of its content view. Its
 * tvClassic and tvDark rows and its system switch are expected to write SYSTEM_COLOR_ENABLE,
 * DARK_MODE_ENABLE and SYSTEM_COLOR_MODE in ZangiConfigurationService and to set
 * AppCompatDelegate's default night mode. A row counts as ticked when it shows an end drawable.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.res.Configuration
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.settings.more.settings.AppearanceFragmentScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppearanceActivityTest {
    private val config = ZangiConfigurationService.getInstance()

    private fun screen(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AppearanceFragmentScreen

    /**
     * Index 2 of the relative compound drawables is the end drawable, which marks the ticked row.
     */
    private fun checked(row: TextView) = row.compoundDrawablesRelative[2] != null

    @Test
    fun rowsAndSwitchStoreTheThemeAndTheCheckMarkFollows() {
        val activity = Robolectric.buildActivity(AppearanceActivity::class.java).setup().get()
        var screen = screen(activity)
        // On a fresh install the switch is on and, with a day configuration, classic is ticked.
        assertTrue(screen.switcher.isChecked)
        assertTrue(checked(screen.tvClassic))
        assertFalse(checked(screen.tvDark))

        // Choosing a row turns the system switch off and forces that mode.
        screen.tvDark.performClick()
        assertFalse(config.getBoolean("SYSTEM_COLOR_ENABLE", true))
        assertTrue(config.getBoolean("DARK_MODE_ENABLE", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Looked up again so the assertions read the screen the activity shows after the mode
        // change.
        screen = screen(activity)
        assertFalse(screen.switcher.isChecked)
        assertTrue(checked(screen.tvDark))
        assertFalse(checked(screen.tvClassic))

        screen.tvClassic.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(checked(screen(activity).tvClassic))

        // Turning the switch on stores the device's current mode, here UI_MODE_NIGHT_NO under day
        // qualifiers, and follows the system.
        screen(activity).switcher.isChecked = true
        assertTrue(config.getBoolean("SYSTEM_COLOR_ENABLE", false))
        assertEquals(Configuration.UI_MODE_NIGHT_NO, config.getInt("SYSTEM_COLOR_MODE", -1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        assertTrue(screen(activity).switcher.isChecked)
    }

    @Test
    @Config(qualifiers = "night")
    fun aPhoneInDarkModeTicksDarkWhileTheSwitchIsOnOverTheDarkKey() {
        // The dark key is false, yet on a phone in night mode dark is expected ticked while the
        // switch is on.
        config.putBoolean("DARK_MODE_ENABLE", false, true)
        var screen = screen(Robolectric.buildActivity(AppearanceActivity::class.java).setup().get())
        assertTrue(checked(screen.tvDark))
        // With the switch off the dark key decides, so classic is ticked.
        config.putBoolean("SYSTEM_COLOR_ENABLE", false, true)
        screen = screen(Robolectric.buildActivity(AppearanceActivity::class.java).setup().get())
        assertTrue(checked(screen.tvClassic))
        assertFalse(checked(screen.tvDark))
    }
}
