/*
 * Builds the appearance settings screen in code as a RelativeLayout whose children are stacked top
 * to bottom by BELOW rules tied to view ids. The order is: preview heading, background sample,
 * backgrounds heading, system UI color heading, switch, theme heading, then the classic and dark
 * rows. The init block creates every child first and only then calls configureWidgets.
 * configureWidgets reads the stored appearance flags from the configuration service and puts a
 * check mark on either the classic or the dark row. The switch and both theme rows are public
 * lateinit fields, so callers must not touch them until construction finishes.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.getDp

class AppearanceFragmentScreen(context: Context) : RelativeLayout(context) {

    /**
     * The switch's checked state starts from SYSTEM_COLOR_ENABLE with a default of true, the same
     * key and default configureWidgets reads, so the switch and the check marks start out in
     * agreement.
     */
    lateinit var switcher: SwitchCompat
    /**
     * The theme rows show the selection only through an end-side check mark drawable set in
     * configureWidgets; their text never changes.
     */
    lateinit var tvClassic: TextView
    lateinit var tvDark: TextView

    private lateinit var tvTheme: TextView
    private lateinit var tvSystemUiColor: TextView
    private lateinit var tvBackgrounds: TextView
    private lateinit var tvPreview: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // Each create call gives its view an id and a BELOW rule naming the view above it;
        // RelativeLayout resolves those rules at layout time, so this call order mirrors the
        // visual chain but is not what positions the views.
        createTvPreview()
        createBackgroundLayout()
        createTvBackground()
        createTvSystemUiColor()
        createSwitcher()
        createTvTheme()
        createTvClassic()
        createTvDark()
        // This call must stay last because it writes to tvClassic and tvDark; calling it before
        // createTvClassic and createTvDark would throw, since those lateinit fields would still be
        // unset.
        configureWidgets()
    }

    private fun configureWidgets() {
        // When the system color flag is on, which is also the result for a missing value, the
        // stored mode alone picks the check mark and the dark mode flag is never read.
        val systemColorEnable = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)
        if (systemColorEnable) {
            val systemColorMode = ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE", Configuration.UI_MODE_NIGHT_NO)
            // An undefined system mode is shown as the classic theme
            when (systemColorMode) {
                // A stored mode matching neither branch leaves both rows as they were created,
                // with no check mark on either.
                Configuration.UI_MODE_NIGHT_YES -> {
                    // A 0 in a slot means no drawable there; the third slot is the end side, so
                    // the check mark sits at the trailing edge in both left-to-right and
                    // right-to-left layouts.
                    tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
                    tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
            return
        }
        // This line is reached only with the system color flag off; a missing dark mode value
        // counts as false, so the classic row is checked by default.
        val darkMode = ZangiConfigurationService.getInstance().getBoolean("DARK_MODE_ENABLE", false)
        if (darkMode) {
            tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
        } else {
            tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
            tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

        }
    }

    /**
     * Gives the background sample the chat_background id that createTvBackground anchors to, and a
     * fixed height of 200 run through getDp, placed under the preview heading.
     */
    private fun createBackgroundLayout() {
        val appearanceBackground = AppearanceBackground(context)
        appearanceBackground.id = R.id.chat_background
        val height: Int = 200.getDp()
        val layoutParams = LayoutParams(MATCH_PARENT, height)
        layoutParams.addRule(BELOW, R.id.tv_preview)
        layoutParams.topMargin = 8.getDp()
        appearanceBackground.layoutParams = layoutParams
        addView(appearanceBackground)
    }

    private fun createSwitcher() {
        switcher = SwitchCompat(context)
        switcher.id = R.id.switcher
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParams.addRule(BELOW, R.id.tv_system_ui_color)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        switcher.layoutParams = layoutParams
        switcher.text = context.applicationContext.resources.getString(R.string.system_ui_color_switcher_text)

        // The unchecked state is written as a negative attribute, and ColorStateList uses the
        // first row that matches: an unchecked switch gets a white thumb and gray track, and a
        // checked one a main blue thumb and half transparent track.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.app_main_blue_color))
        val trackColors = intArrayOf(ContextCompat.getColor(context, R.color.app_gray_4), ContextCompat.getColor(context, R.color.app_main_color_transparent_50))

        DrawableCompat.setTintList(DrawableCompat.wrap(switcher.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switcher.trackDrawable), ColorStateList(states, trackColors))
        switcher.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        switcher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        switcher.isChecked = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)
        addView(switcher)
    }

    private fun createTvBackground() {
        tvBackgrounds = TextView(context)
        tvBackgrounds.id = R.id.tv_background
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // The backgrounds heading is anchored to the background sample's id, so it sits under the
        // sample rather than directly under the preview heading.
        layoutParams.addRule(BELOW, R.id.chat_background)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvBackgrounds.layoutParams = layoutParams
        tvBackgrounds.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvBackgrounds.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvBackgrounds.text = context.applicationContext.resources.getString(R.string.txt_backgrounds)
        tvBackgrounds.typeface = Typeface.DEFAULT_BOLD
        addView(tvBackgrounds)
    }

    private fun createTvClassic() {
        tvClassic = TextView(context)
        tvClassic.id = R.id.tv_classic
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // The dark row anchors to the tv_classic id; if that id changed, the dark row's BELOW rule
        // would find no sibling and the row would go to the top.
        layoutParams.addRule(BELOW, R.id.tv_theme)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvClassic.layoutParams = layoutParams
        tvClassic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvClassic.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvClassic.text = context.applicationContext.resources.getString(R.string.classic)
        tvClassic.typeface = Typeface.DEFAULT_BOLD
        addView(tvClassic)
    }

    private fun createTvDark() {
        // The dark row gets no id, so it ends the chain and no sibling can be placed below it.
        tvDark = TextView(context)
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParams.addRule(BELOW, R.id.tv_classic)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvDark.layoutParams = layoutParams
        tvDark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDark.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvDark.text = context.applicationContext.resources.getString(R.string.dark_mode)
        tvDark.typeface = Typeface.DEFAULT_BOLD
        addView(tvDark)
    }

    private fun createTvPreview() {
        tvPreview = TextView(context)
        tvPreview.id = R.id.tv_preview
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // This BELOW rule names a toolbar id from another R class; RelativeLayout honors it only
        // if a sibling with that id exists in this layout, otherwise the preview heading starts at
        // the top.
        layoutParams.addRule(BELOW, com.ohho.mobi.ohhoappp.R.id.toolbar)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvPreview.layoutParams = layoutParams
        tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Preview and Theme use the main blue color as section titles, while the other headings
        // and rows use the black text color.
        tvPreview.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        tvPreview.text = context.applicationContext.resources.getString(R.string.preview)
        tvPreview.typeface = Typeface.DEFAULT_BOLD
        addView(tvPreview)
    }

    private fun createTvSystemUiColor() {
        tvSystemUiColor = TextView(context)
        tvSystemUiColor.id = R.id.tv_system_ui_color
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // The system UI color heading sits below the backgrounds heading and anchors the switch,
        // which in turn anchors the theme heading.
        layoutParams.addRule(BELOW, R.id.tv_background)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvSystemUiColor.layoutParams = layoutParams
        tvSystemUiColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvSystemUiColor.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvSystemUiColor.text = context.applicationContext.resources.getString(R.string.ude_system_ui_color)
        tvSystemUiColor.typeface = Typeface.DEFAULT_BOLD
        addView(tvSystemUiColor)
    }

    private fun createTvTheme() {
        tvTheme = TextView(context)
        tvTheme.id = R.id.tv_theme
        val layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Because the theme heading hangs below the switch, the classic and dark rows that follow
        // it always appear beneath the system color switch.
        layoutParams.addRule(BELOW, R.id.switcher)
        layoutParams.leftMargin = 16.getDp()
        layoutParams.rightMargin = 16.getDp()
        layoutParams.topMargin = 16.getDp()
        tvTheme.layoutParams = layoutParams
        tvTheme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvTheme.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        tvTheme.text = context.applicationContext.resources.getString(R.string.theme)
        tvTheme.typeface = Typeface.DEFAULT_BOLD
        addView(tvTheme)
    }
}
