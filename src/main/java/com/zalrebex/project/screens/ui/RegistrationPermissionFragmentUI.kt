/*
 * Builds a permission screen entirely in code: a centered title, an image, a description, a
 * tappable link text and either a single continue button or an approve/decline pair, stacked top
 * to bottom. The constructor creates and adds each child. onMeasure then sizes the children and
 * measures the description heights with StaticLayout at VIEW_WIDTH. onLayout places the children
 * using those cached heights, so it depends on onMeasure having run first. hasContinueBtn picks
 * which button set is measured and placed, and tapping the underlined link opens a web page when
 * the network service reports online.
 */
package com.zalrebex.project.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen

/**
 * Only a Context constructor is declared, so the view can't be inflated from XML; the annotation
 * silences lint's warning about that.
 */
@SuppressLint("ViewConstructor")
class RegistrationPermissionFragmentUI : FrameLayout {

    /**
     * Used as the log tag in both catch blocks below.
     */
    val TAG = "RegistrationPermissionFragmentUI"

    /**
     * The column stacks from PARENT_TOP_MARGIN: the title takes VIEW_HEIGHT plus getDp(30), then
     * comes the IMAGE_SIZE square, then the two measured text heights.
     */
    val PARENT_TOP_MARGIN = getDp(0)
    val VIEW_WIDTH = getDp(296)
    val VIEW_HEIGHT = getDp(50)

    val TOP_MARGIN = getDp(15)
    val IMAGE_SIZE = getDp(150)

    var titleTextView: TextView? = null
    var imageView: ImageView? = null
    var permissionDesc: TextView? = null
    var permissionDesclink: TextView? = null
    var continueBtn: TextView? = null
    var approveBtn: TextView? = null
    var declineBtn: TextView? = null

    /**
     * Cached text layouts and their heights are written in onMeasure and read by onLayout and the
     * button rect helpers.
     */
    var permissionDescStaticLayout: StaticLayout? = null
    var permissionDescHeight = 0

    var permissionDescLinkStaticLayout: StaticLayout? = null
    var permissionDescHeightLink = 0


    /**
     * Reset to 0 at the start of each onLayout and set at its end from the leftover height.
     */
    var heightView: Int = 0

    /**
     * Defaults to false, which shows the approve/decline pair; all three buttons are always added
     * as children, but only the chosen set is measured and laid out.
     */
    var hasContinueBtn = false

    /**
     * The call order fixes the addView order, which is the children's index and drawing order.
     */
    constructor(context: Context) : super(context) {
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createPermissionDescLink()
        createContinueBtn()
        createApproveBtn()
        createDeclineBtn()
    }

    /**
     * Wraps text in a SpannableStringBuilder with an underlined ClickableSpan over the first
     * occurrence of linkText; for example, "Read our Privacy Policy" with linkText "Privacy
     * Policy" gives start 9, end 23. If linkText isn't found, indexOf returns -1 and setSpan
     * throws, so the catch logs it and the method returns null.
     */
    private fun changeColorWithTrimmedCorner(text: String?, linkText: String?): SpannableStringBuilder? {
        var builder: SpannableStringBuilder? = null
        var span: SpannableString? = null
        var clickableSpan: ClickableSpan? = null

        try {
            span = SpannableString(text)
            builder = SpannableStringBuilder(span)
            clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    onLinkClick("https://app.example/terms-and-policies")
                }

                // super copies ds.linkColor into ds.color, so linkColor is set first for the link
                // color to survive the call; underline is forced afterwards.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(context, R.color.link_color)
                    ds.linkColor = ContextCompat.getColor(context, R.color.link_color)
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }
            // The clickable part covers the first occurrence of linkText inside text
            val start = if (text != null) text.indexOf(linkText ?: "", 0) else 0
            // A null linkText searches for "", which matches at 0, so start and end are both 0 and
            // the span is empty.
            val end = (linkText?.length ?: 0) + start
            // INCLUSIVE_INCLUSIVE makes text inserted at either edge of the range join the
            // clickable span.
            builder.setSpan(clickableSpan, start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            return builder
        } catch (e: Exception) {
            Log.i(TAG, e.message.toString())
            return null
        }
    }

    /**
     * Lays out the TextView's whole text with its own paint at the given width, only so the caller
     * can read the wrapped height; API 23 and later use the Builder, older releases the deprecated
     * constructor with normal alignment, spacing 1x plus 0 and no extra padding.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout? {
        if (textView == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder: StaticLayout.Builder? = StaticLayout.Builder.obtain(textView.text, 0, textView.text.length, textView.paint, width)
                builder?.build()
        } else {
                @Suppress("DEPRECATION")
                StaticLayout(textView.text, 0, textView.text.length, textView.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    /**
     * Children stack in a column of VIEW_WIDTH centred by (width - VIEW_WIDTH) / 2; with width
     * 1080 and VIEW_WIDTH 888, that gives a left edge of 96. Each top edge is the sum of the
     * heights above it, so any size change here must match getApproveBtnRect and
     * getDeclineBtnRect.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        heightView = 0

        // The title box is VIEW_HEIGHT + getDp(30) tall here, although it was measured at
        // VIEW_HEIGHT; the image starts right below that box.
        val titleTextViewLeft = (width - VIEW_WIDTH) / 2
        titleTextView?.layout(titleTextViewLeft, PARENT_TOP_MARGIN, titleTextViewLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + getDp(30))

        val imageViewLeft = (width - IMAGE_SIZE) / 2
        imageView?.layout(imageViewLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT + getDp(30), imageViewLeft + IMAGE_SIZE, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30))

        val permissionDescViewLeft = (width - VIEW_WIDTH) / 2
        permissionDesc?.layout(permissionDescViewLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30), permissionDescViewLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight)


        // The link row sits directly under the description and takes permissionDescHeightLink
        // whether or not the view is visible, since neither onMeasure nor onLayout checks
        // visibility.
        permissionDesclink?.layout(permissionDescViewLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight, permissionDescViewLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink)

        // Buttons start getDp(20) below the link row and are getDp(44) tall.
        if (hasContinueBtn) {
            continueBtn?.layout(permissionDescViewLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10), permissionDescViewLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10) + getDp(44))
        } else {
            // The helpers read the view's width field, which layout() has already set to right -
            // left before onLayout runs.
            val approveRect = getApproveBtnRect()
            val declineRect = getDeclineBtnRect()

            approveBtn?.layout(approveRect.left, approveRect.top, approveRect.right, approveRect.bottom)
            declineBtn?.layout(declineRect.left, declineRect.top, declineRect.right, declineRect.bottom)
        }
        // Half of the vertical space left below the content
        heightView = (height - (PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + getDp(20) + getDp(44) + permissionDescHeightLink)) / 2
    }

    /**
     * StaticLayouts are allocated on every measure pass, which this lint suppression permits.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        titleTextView?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        imageView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))

        permissionDescStaticLayout = createLayout(VIEW_WIDTH, permissionDesc)
        // When no layout could be built, fixed fallback heights apply: two VIEW_HEIGHTs plus
        // getDp(5) here, and getDp(25) in total for the link.
        permissionDescHeight = if (permissionDescStaticLayout != null) {
            permissionDescStaticLayout!!.height
        } else {
            VIEW_HEIGHT * 2 + getDp(5)
        }
        // EXACTLY with the computed height keeps the TextView the same size as the height onLayout
        // assumes.
        permissionDesc?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(permissionDescHeight, MeasureSpec.EXACTLY))

        permissionDescLinkStaticLayout = createLayout(VIEW_WIDTH, permissionDesclink)
        permissionDescHeightLink = if (permissionDescLinkStaticLayout != null) {
            permissionDescLinkStaticLayout!!.height
        } else {
            getDp(20) + getDp(5)
        }
        permissionDesclink?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(permissionDescHeightLink, MeasureSpec.EXACTLY))

        if (hasContinueBtn) {
            continueBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY))
        } else {
            // Each paired button is measured at half of VIEW_WIDTH plus getDp(16), but its final
            // bounds come from the rect helpers.
            approveBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH/2 + getDp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY))
            declineBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH/2 + getDp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY))
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * setTextAppearance is applied last, so any attribute the style defines overrides the color
     * and size set just above; the !! holds because the field was assigned two lines earlier.
     */
    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.header_tv
        titleTextView?.text = context.resources.getString(R.string.permission_contact_title)
        titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        titleTextView?.textSize = 28f
        titleTextView?.gravity = Gravity.CENTER
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.registrationTitleStyle)

        addView(titleTextView)
    }

    /**
     * No drawable is assigned here; the view is added empty with an id.
     */
    fun createImageView() {
        imageView = ImageView(context)
        imageView?.id = R.id.permission_image

        addView(imageView)
    }

    /**
     * LinkMovementMethod is what routes taps to ClickableSpans in the TextView's text.
     */
    fun createPermissionDesc() {
        permissionDesc = TextView(context)
        permissionDesc?.id = R.id.permission_desc
        val descStr = context.resources.getString(R.string.contact_lern_more)
        val keyWordStr = context.resources.getString(R.string.privacy_policy_text)
        changeColorWithTrimmedCorner(descStr, keyWordStr)

        permissionDesc?.movementMethod = LinkMovementMethod.getInstance()
        permissionDesc?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        permissionDesc?.textSize = 14f
        permissionDesc?.gravity = Gravity.CENTER

        addView(permissionDesc)
    }

    /**
     * The text is the spanned result, which is null if span building failed, and the view starts
     * GONE while onMeasure still reserves its measured height.
     */
    fun createPermissionDescLink() {
        permissionDesclink = TextView(context)
        val descStr = context.resources.getString(R.string.contact_lern_more)
        val keyWordStr = context.resources.getString(R.string.privacy_policy_text)
        val text = changeColorWithTrimmedCorner(descStr, keyWordStr)
        permissionDesclink?.setText(text)
        // Without this movement method, the span's onClick would never fire.
        permissionDesclink?.movementMethod = LinkMovementMethod.getInstance()
        permissionDesclink?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        permissionDesclink?.textSize = 14f
        permissionDesclink?.gravity = Gravity.CENTER
        permissionDesclink?.visibility = View.GONE

        addView(permissionDesclink)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        continueBtn?.textSize = 14f
        continueBtn?.background =
            ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape_selector)
        continueBtn?.gravity = Gravity.CENTER

        addView(continueBtn)
    }

    /**
     * Approve and decline buttons share the continue button's look and selector, but unlike it
     * they get no id.
     */
    fun createApproveBtn() {
        approveBtn = TextView(context)
        approveBtn?.text = context.resources.getString(R.string.user_answer_button)
        approveBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        approveBtn?.textSize = 14f
        approveBtn?.background =
            ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape_selector)
        approveBtn?.gravity = Gravity.CENTER
        addView(approveBtn)
    }

    fun createDeclineBtn() {
        declineBtn = TextView(context)
        declineBtn?.text = context.resources.getString(R.string.decline_btn)
        declineBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        declineBtn?.textSize = 14f
        declineBtn?.background =
            ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape_selector)
        declineBtn?.gravity = Gravity.CENTER
        addView(declineBtn)
    }

    /**
     * Covers the right half of the full view width, not the centred column: with width 1080 and
     * padding 48, left = 564 and right = 1032, leaving a gap of one padding to the approve button.
     */
    private fun getDeclineBtnRect(): Rect {
        val padding = getDp(16)
        val viewWidth = width

        val rect = Rect()
        rect.left = width / 2 + padding / 2
        rect.top = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10)
        rect.right = viewWidth - padding
        rect.bottom = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10) + getDp(44)
        return rect
    }

    /**
     * Mirrors the decline rect on the left half: with width 1080 and padding 48, left = 48 and
     * right = 516.
     */
    private fun getApproveBtnRect(): Rect {
        val padding = getDp(16)

        val rect = Rect()
        rect.left = padding
        rect.top = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10)
        rect.right = width / 2 - padding / 2
        rect.bottom = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + getDp(30) + permissionDescHeight + permissionDescHeightLink + getDp(10) + getDp(10) + getDp(44)
        return rect
    }

    /**
     * Asks the Engine singleton's network service whether the device is online; if so, it opens
     * the URL with an ACTION_VIEW intent, and otherwise it shows a not-connected toast. Any
     * exception, such as no activity handling the URI, is caught and logged.
     */
    private fun onLinkClick(url: String?) {
        try {
            val service = Engine.getInstance().networkService
            if (service.isOnline()) {
                val webpage = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                context.startActivity(intent)
            } else if (context != null) {
                BaseScreen.showCustomToast(context, R.string.not_connected)
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

}
