/*
 * Builds a pin-entry screen as a FrameLayout that creates its child views in code and places each
 * one itself rather than through FrameLayout gravity. The init block creates and adds every child
 * once. onMeasure then sizes the title and subtitle from their current text and stores those
 * heights in TOPTITLE_HEIGHT and SUBTITLE_HEIGHT. onLayout reads those heights to stack the title,
 * pin field, subtitle and timer from the top, centred horizontally. The visibility of timerText,
 * sendEmailBtn and manyAtters decides where the lower views go, so a visibility change shows only
 * after a new layout pass, which also leaves a share of the unused height in heightView.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class EnterPinUI(context: Context) : FrameLayout(context) {
    val PARENT_TOP_MARGIN = getDp(0)
    val TOP_MARGIN = getDp(15)
    val WIGET_WIDTH = getDp(296)
    val WIGET_HEIGHT = getDp(44)
    val TIMER_TEXT_WIDTH_HEIGHT = getDp(40)
    val VIEW_HEIGHT = getDp(100)
    /**
     * These two are var because onMeasure overwrites them with the measured text heights on every
     * pass; the starting values matter only if onLayout runs before any measure.
     */
    var SUBTITLE_HEIGHT = getDp(70)
    var TOPTITLE_HEIGHT = getDp(60)
    /**
     * Reset at the start of each onLayout; after the pass it holds a fraction of the height left
     * below the content, which goes negative when the content is taller than the view.
     */
    var heightView = 0


    /**
     * Scratch value: each createLayout call replaces it and also returns it.
     */
    private lateinit var staticLayout: StaticLayout

    // Lays out the view's text at the given width so its height can be measured.
    private fun createLayout(textWidth: Int, textView: TextView?): StaticLayout? {
        if(textView == null) {
            return null
        }
        // Both branches wrap the whole text at textWidth and ignore the TextView's padding, so the
        // height is that of the text alone. StaticLayout.Builder needs API 23, so older devices
        // use the constructor with spacing multiplier 1 and extra spacing 0.
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(textView.text, 0, textView.text.length, textView.paint, textWidth).build()
        } else {
            StaticLayout(textView.text, 0, textView.text.length, textView.paint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
        return staticLayout
    }

    var enterPinCode: EditText? = null
    var infoTextTitleText: TextView? = null
    var manyAtters: TextView? = null
    var infoTextSubTitle: TextView? = null
    var timerText: TextView? = null
    var sendEmailBtn: TextView? = null
    var changeNumber: TextView? = null

    /**
     * FrameLayout draws later children on top, so manyAtters, added last, draws over any child it
     * overlaps.
     */
    init {
        createTitle()
        createInfoNumberText()
        createEnterCodeEditText()
        createTimerText()
        createSendEmailBtn()
        createChakNum()
        createToManyAttems()

    }

    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = R.id.change_number_textview
        changeNumber?.setTextColor(ContextCompat.getColor(context, R.color.wl_main_color))
        changeNumber?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        changeNumber?.text = context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode?.setTextColor(ContextCompat.getColor(context, R.color.enter_pin_text_color))
        enterPinCode?.setHintTextColor(ContextCompat.getColor(context, R.color.enter_pin_text_color))
        enterPinCode?.id = R.id.pin_code
        enterPinCode?.gravity = Gravity.CENTER
        enterPinCode?.inputType = InputType.TYPE_CLASS_NUMBER
        // Input is limited to a numeric keyboard and at most four characters.
        enterPinCode?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        enterPinCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        addView(enterPinCode)
    }

    fun createInfoNumberText() {
        infoTextSubTitle = TextView(context)
        infoTextSubTitle?.id = R.id.registration_pin_sub_title
        infoTextSubTitle?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoTextSubTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        addView(infoTextSubTitle)
    }

    fun createSendEmailBtn() {
        sendEmailBtn = TextView(context)
        sendEmailBtn?.id = R.id.send_email_btn
        sendEmailBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape_selector)
        sendEmailBtn?.text = context.resources.getString(R.string.email_sign_in)
        sendEmailBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        sendEmailBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        sendEmailBtn?.gravity = Gravity.CENTER
        // Starts hidden; onLayout checks this visibility to decide whether the button takes a row
        // above changeNumber.
        sendEmailBtn?.visibility = GONE
        addView(sendEmailBtn)
    }

    fun createTimerText() {
        timerText = TextView(context)
        timerText?.id = R.id.timer_text
        timerText?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        timerText?.gravity = Gravity.CENTER
        // Starts hidden; while it stays hidden, onLayout moves changeNumber up into the space the
        // timer would use.
        timerText?.visibility = GONE
        timerText?.background = ContextCompat.getDrawable(context, R.drawable.circle_timer_bg)
        addView(timerText)
    }

    fun createTitle() {
        infoTextTitleText = TextView(context)
        infoTextTitleText?.id = R.id.info_text
        infoTextTitleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        infoTextTitleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(infoTextTitleText)
    }

    fun createToManyAttems() {
        manyAtters = TextView(context)
        manyAtters?.id = R.id.to_manyAttemps_textView
        manyAtters?.text = context.resources.getString(R.string.audio_pin_limit_message);
        // Starts hidden; once shown, onLayout places it at a fixed distance from the top and lets
        // it alone set heightView.
        manyAtters?.visibility = GONE
        manyAtters?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        manyAtters?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        manyAtters?.gravity = Gravity.CENTER
        addView(manyAtters)
    }

    override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        val viewHeight = bottom - top
        val widthView = right - left

        // Each WIGET_WIDTH-wide child is centred by splitting the spare width equally, e.g. a
        // width of 1080 with WIGET_WIDTH 888 gives left 96; a view narrower than WIGET_WIDTH gives
        // a negative left, so the child reaches past both edges.
        val left_infoTextTitle = ((widthView - WIGET_WIDTH) / 2)
        val top_infoTextTitle = 0
        val right_infoTextTitle = left_infoTextTitle + WIGET_WIDTH
        // The title box is getDp(5) taller than the height it was measured with in onMeasure,
        // which adds a small gap before TOP_MARGIN.
        val bottom_infoTextTitle = top_infoTextTitle + getDp(5) + TOPTITLE_HEIGHT
        infoTextTitleText?.layout(left_infoTextTitle, top_infoTextTitle, right_infoTextTitle, bottom_infoTextTitle)

        // The pin field is VIEW_HEIGHT plus a third wide and half VIEW_HEIGHT tall, e.g. 400 by
        // 150 for a VIEW_HEIGHT of 300, centred the same way.
        val left_pin_code = (widthView - VIEW_HEIGHT - (VIEW_HEIGHT / 3)) / 2
        val top_pin_code = bottom_infoTextTitle + TOP_MARGIN
        val bottom_pin_code = top_pin_code + VIEW_HEIGHT / 2
        val right_pin_code = left_pin_code + VIEW_HEIGHT + VIEW_HEIGHT / 3
        enterPinCode?.layout(left_pin_code, top_pin_code, right_pin_code, bottom_pin_code)

        val left_infoTextSubTitle = ((widthView - WIGET_WIDTH) / 2)
        val top_infoTextSubTitle = bottom_pin_code + getDp(10)
        val right_infoTextSubTitle = left_infoTextSubTitle + WIGET_WIDTH
        val bottom_infoTextSubTitle = top_infoTextSubTitle + SUBTITLE_HEIGHT
        infoTextSubTitle?.layout(left_infoTextSubTitle, top_infoTextSubTitle, right_infoTextSubTitle, bottom_infoTextSubTitle)

        val left_timerText = ((widthView - TIMER_TEXT_WIDTH_HEIGHT) / 2)
        val top_timerText = bottom_infoTextSubTitle + TOP_MARGIN
        val right_timerText = left_timerText + TIMER_TEXT_WIDTH_HEIGHT
        val bottom_timerText = top_timerText + TIMER_TEXT_WIDTH_HEIGHT
        timerText?.layout(left_timerText, top_timerText, right_timerText, bottom_timerText)

        val chakNumTop: Int
        val chakNumLeft: Int
        // chakNumTop is the top of the rows below the timer. With TOP_MARGIN 30 and
        // TIMER_TEXT_WIDTH_HEIGHT 80, it is subtitle bottom + 125 when the timer shows (30 + 80 +
        // 15). When the timer is hidden it is subtitle bottom + 60 (30 + 80 + 30 - 80).
        if(timerText?.let { it.visibility == VISIBLE } == true) {
            chakNumTop = bottom_timerText + TOP_MARGIN / 2
            chakNumLeft = (widthView - WIGET_WIDTH) / 2
            changeNumber?.layout(chakNumLeft, chakNumTop, chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT)
        } else {
            chakNumTop = bottom_timerText + TOP_MARGIN - TIMER_TEXT_WIDTH_HEIGHT
            chakNumLeft = (widthView - WIGET_WIDTH) / 2
            changeNumber?.layout(chakNumLeft, chakNumTop + WIGET_HEIGHT, chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT * 2)
            heightView = chakNumTop + WIGET_HEIGHT * 2
        }

        if(sendEmailBtn != null && sendEmailBtn?.visibility == VISIBLE) {
            sendEmailBtn?.layout(chakNumLeft, chakNumTop + WIGET_HEIGHT + getDp(5), chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT * 2 + getDp(5))
            changeNumber?.layout(chakNumLeft, chakNumTop + WIGET_HEIGHT * 2 + getDp(10), chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT * 3 + getDp(10))
            heightView = chakNumTop + WIGET_HEIGHT * 2
        }

        if(sendEmailBtn != null && sendEmailBtn?.visibility == GONE) {
            changeNumber?.layout(chakNumLeft, chakNumTop + WIGET_HEIGHT + getDp(5), chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT * 2 + getDp(5))
            heightView = chakNumTop + chakNumTop + WIGET_HEIGHT * 2 + getDp(5)
        }

        // Runs after the check above with the same condition; a child keeps the bounds from its
        // last layout call, so here the button is placed at chakNumTop and changeNumber getDp(5)
        // under it, with heightView at changeNumber's bottom.
        if(sendEmailBtn != null && sendEmailBtn?.visibility == VISIBLE) {
            sendEmailBtn?.layout(chakNumLeft, chakNumTop, chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT)
            changeNumber?.layout(chakNumLeft, chakNumTop + WIGET_HEIGHT + getDp(5), chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT * 2 + getDp(5))
            heightView = chakNumTop + WIGET_HEIGHT * 2 + getDp(5)
        }

        // With the button GONE, changeNumber takes the button's row and heightView ends at its
        // bottom; an INVISIBLE button matches none of these checks, so changeNumber keeps the
        // bounds from the if/else above.
        if(sendEmailBtn != null && sendEmailBtn?.visibility == GONE) {
            changeNumber?.layout(chakNumLeft, chakNumTop, chakNumLeft + WIGET_WIDTH, chakNumTop + WIGET_HEIGHT)
            heightView = chakNumTop + WIGET_HEIGHT
        }

        // When shown, this text ignores the stack above. Its top is fixed at TOP_MARGIN +
        // VIEW_HEIGHT, it is VIEW_HEIGHT * 2 + getDp(10) tall, and heightView becomes TOP_MARGIN +
        // 2.5 VIEW_HEIGHT whatever the other children are.
        if(manyAtters != null && manyAtters?.visibility == VISIBLE) {
            val left_ATTEMPS = (widthView - WIGET_WIDTH) / 2
            val top_ATTEMPS = TOP_MARGIN + VIEW_HEIGHT
            val right_ATTEMPS = left_ATTEMPS + WIGET_WIDTH
            val bottom_ATTEMPS = top_ATTEMPS + (VIEW_HEIGHT * 2) + getDp(10)
            manyAtters?.layout(left_ATTEMPS, top_ATTEMPS, right_ATTEMPS, bottom_ATTEMPS)
            heightView = TOP_MARGIN + (VIEW_HEIGHT / 2) + (VIEW_HEIGHT * 2)
        }

        // heightView ends up as a fraction of the free space left below the content
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // E.g. a viewHeight of 1800 with content ending at 1300 gives 100 in portrait (500 /
            // 5) and 62 in landscape (500 / 8, integer division).
            heightView = (viewHeight - heightView) / 8
        } else {
            heightView = (viewHeight - heightView) / 5
        }

    }

    /**
     * The title and subtitle heights are taken here from their current text, so new text on either
     * shows its height only after the next measure pass. The view reports the spec sizes as its
     * own whatever the spec mode, so it takes all the space its parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var layout = createLayout(WIGET_WIDTH, infoTextTitleText)
        // With no title view the height falls back to half of VIEW_HEIGHT; the subtitle below
        // falls back to a full VIEW_HEIGHT.
        TOPTITLE_HEIGHT = layout?.height ?: (VIEW_HEIGHT / 2)

        infoTextTitleText?.measure(MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TOPTITLE_HEIGHT, MeasureSpec.EXACTLY))
        enterPinCode?.measure(MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT / 2, MeasureSpec.EXACTLY))

        layout = createLayout(WIGET_WIDTH, infoTextSubTitle)
        SUBTITLE_HEIGHT = layout?.height ?: VIEW_HEIGHT

        infoTextSubTitle?.measure(MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SUBTITLE_HEIGHT, MeasureSpec.EXACTLY))
        timerText?.measure(MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, MeasureSpec.EXACTLY))
        sendEmailBtn?.measure(MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        changeNumber?.measure(MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // Hidden children are measured as well, so their sizes are ready as soon as onLayout
        // places them.
        manyAtters?.measure(MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, MeasureSpec.EXACTLY))

        setMeasuredDimension(widthSize, heightSize)
    }
}
