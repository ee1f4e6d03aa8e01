/*
 * Builds the getting-started layout in code. An animation sits at the top and a ViewPager takes
 * the remaining height. Below them is a bar with previous and next buttons at the sides and the
 * page indicator centred between them. The owner supplies the animation, the pager adapter and the
 * indicator setup, and drives the buttons through the exposed properties.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.rd.PageIndicatorView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/** Getting started: the animation above the pages, the page dots between previous and next. */
class GettingStartedScreenUI(context: Context, isTablet: Boolean) : LinearLayout(context) {
    var animationView: LottieAnimationView? = null
    var viewPager: ViewPager? = null
    var pageIndicator: PageIndicatorView? = null
    var previewBtn: TextView? = null
    var nextBtn: TextView? = null

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.background_color)
        animationView = LottieAnimationView(context)
        // Tablets get a taller animation area: 320dp instead of 200dp.
        addView(animationView, LayoutParams(LayoutParams.MATCH_PARENT, getDp(if (isTablet) 320 else 200)))
        viewPager = ViewPager(context).apply { id = R.id.getting_started_pager }
        // Height 0 with weight 1 lets the pager fill whatever space the animation and the 56dp bar
        // leave.
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val bar = FrameLayout(context)
        // INVISIBLE keeps the button's space, so the bar keeps its layout until the owner shows
        // it.
        previewBtn = createButton(R.id.preview_button_id, R.drawable.ic_arrow_back, Gravity.START).apply { visibility = View.INVISIBLE }
        nextBtn = createButton(R.id.next_button_id, R.drawable.next, Gravity.END)
        pageIndicator = PageIndicatorView(context)
        bar.addView(previewBtn, FrameLayout.LayoutParams(getDp(96), LayoutParams.MATCH_PARENT, Gravity.START))
        bar.addView(pageIndicator, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        bar.addView(nextBtn, FrameLayout.LayoutParams(getDp(96), LayoutParams.MATCH_PARENT, Gravity.END))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, getDp(56)))
    }

    private fun createButton(viewId: Int, icon: Int, side: Int) = TextView(context).apply {
        id = viewId
        gravity = side or Gravity.CENTER_VERTICAL
        setPadding(getDp(16), 0, getDp(16), 0)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // The icon goes on the button's outer edge: START fills the left drawable slot and END the
        // right one. For example, the next button gets (0, 0, icon, 0).
        setCompoundDrawablesWithIntrinsicBounds(if (side == Gravity.START) icon else 0, 0, if (side == Gravity.END) icon else 0, 0)
    }
}
