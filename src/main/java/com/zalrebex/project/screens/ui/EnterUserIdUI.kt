/*
 * Builds a registration form entirely in code: a FrameLayout that creates its child views in init
 * and positions most of them by hand. The children are a subtitle, a country picker row,
 * country-code and phone fields, a hidden email field, a switch button, a check box with a terms
 * link, and a floating action button. onMeasure sizes each child with fixed dp specs and
 * recomputes the subtitle height from a StaticLayout. onLayout then stacks the children in 50dp
 * rows below a fixed offset. Tapping the terms link opens a web page only while the engine's
 * network service reports online; otherwise it shows a toast.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.services.IZangiNetworkService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton

class EnterUserIdUI(context: Context) : FrameLayout(context) {
    /**
     * This is a var because onMeasure replaces it with the wrapped subtitle text height; 70dp is
     * only the value used before the first measure or when the subtitle is missing.
     */
    private var SUB_TITLE_HEIGHT = getDp(70)
    /**
     * This is the top offset of the whole stack; at 0 the subtitle starts at y = 0 and the rows
     * start at 45dp.
     */
    private val VIEW_HEIGHT = getDp(0)
    private val TOP_MARGIN = getDp(18)
    /**
     * This is the fixed width of the switch button and the privacy text, centred by onLayout with
     * (width - VIEW_WIGHT) / 2.
     */
    private val VIEW_WIGHT = getDp(296)
    /**
     * This is the row height; every row's top and bottom in onLayout is a multiple of it plus
     * fixed offsets.
     */
    private val WIGET_HEIGHT = getDp(50)
    /**
     * Each field is set once in init, and onMeasure dereferences them with !!, so setting any of
     * them back to null makes the next measure pass throw.
     */
    var userId: EditText? = null
    var countryName: TextView? = null
    var countryCode: EditText? = null
    var switchScreenButton: TextView? = null
    var tvSubTitle: TextView? = null
    var enterUserEmail: EditText? = null
    var privacyPolicyLayout: LinearLayout? = null
    var privacyPolicyCheckBox: CheckBox? = null
    var privacyPolicyTextView: TextView? = null
    var floatingActionButton: FloatingActionButton? = null
    /**
     * Recomputed on every layout pass as one fifth of the height left below the form rows; it
     * stays 0 until the first layout.
     */
    var heightView = 0


    /**
     * The addView order inside these calls sets drawing order, so the floating action button,
     * added last, draws above the others.
     */
    init {
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createSwitchScreenBtn()
        createPrivacyPolicyLayout()
        createFloatingActionButton()
    }

    private fun changeColor(text: String?, linkText: String?): SpannableStringBuilder? {
        return try {
            val ss = SpannableString(text)
            val ssb = SpannableStringBuilder(ss)

            val clickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    onLinkClick("https://app.example/terms-and-policies")
                }

                // The colours are set before super, and super then applies linkColor to the paint.
                // Underlining is set after super so it is the final setting.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(context, R.color.link_color)
                    ds.linkColor = ContextCompat.getColor(context, R.color.link_color)
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }

            // The span range is computed twice from the same indexOf, so the start and end always
            // refer to the same match.
            ssb.setSpan(
                clickableSpan,
                text?.indexOf(linkText ?: "", 0, false) ?: 0,
                (text?.indexOf(linkText ?: "", 0, false)
                    ?: 0) + (linkText?.length ?: 0),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            ssb
        } catch (e: Exception) {
            Log.i("TAG", e.message.toString())
            null
        }
    }

    /**
     * Creates the country code field: numeric only, with a plus icon at its start. onMeasure caps
     * its width at 75dp, and onLayout places it on the second row.
     */
    private fun createCountryCode() {
        countryCode = EditText(context).apply {
            id = R.id.country_code
            this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
            this.maxLines = 1
            this.minWidth = getDp(50)
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = context.resources.getString(R.string.code)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setPadding(
                paddingLeft,
                0,
                0, getDp(10)
            )
        }
        addView(countryCode)
    }

    private fun createCountryName() {
        val outValue = TypedValue().apply {
            context.theme.resolveAttribute(android.R.attr.editTextBackground, this, true)
        }
        countryName = TextView(context).apply {
            id = R.id.country_name
            background = ContextCompat.getDrawable(context, R.drawable.text_view_bottom_line)
            this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
            this.maxLines = 1
            this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // Index 2 of compoundDrawables is the end (right) drawable set just above; only its
            // dirty bounds are shifted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shift the right arrow drawable down by 4dp
                this.compoundDrawables[2].dirtyBounds.top += getDp(4)
                this.compoundDrawables[2].dirtyBounds.bottom += getDp(4)
            }
            text = context.resources.getString(R.string.choose_country)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
        addView(countryName)
    }

    /**
     * This is the only child given LayoutParams. Neither onMeasure nor onLayout positions it
     * explicitly, so FrameLayout's own super calls measure it and place it bottom-end, 90dp above
     * the bottom edge.
     */
    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context).apply {
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.wl_main_color))
            setImageResource(R.drawable.ic_arrow_forward)
        }

        val params = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.END
        val margin = getDp(16)
        params.setMargins(margin, margin, margin, getDp(90))
        floatingActionButton?.layoutParams = params

        addView(floatingActionButton)
    }

    /**
     * Lays out the view's current text wrapped at width, so its height is the number of lines
     * times the line height. It returns null when the view is null, and onMeasure then falls back
     * to 70dp.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout? {
        if (view == null) {
            return null
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, width)
                .build()
        } else {
            // The pre-M constructor is given normal alignment, spacing multiplier 1, extra spacing
            // 0 and no font padding; the Builder branch keeps the Builder's own defaults.
            @Suppress("DEPRECATION")
            StaticLayout(
                view.text, 0, view.text.length, view.paint, width
                , Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
            )
        }
    }



    /**
     * The check box is the row's first child, so it sits left of the text. onLayout later starts
     * the text at the check box's right edge.
     */
    private fun createPrivacyPolicyCheckBox() {
        privacyPolicyCheckBox = CheckBox(context)

        setCheckBoxColor(privacyPolicyCheckBox!!)

        privacyPolicyLayout?.addView(privacyPolicyCheckBox)
    }

    /**
     * The row must be assigned before the two create calls below, because they add their views
     * through privacyPolicyLayout?. and would silently skip adding them if it were null.
     */
    private fun createPrivacyPolicyLayout() {
        privacyPolicyLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        addView(privacyPolicyLayout)

        createPrivacyPolicyCheckBox()
        createPrivacyPolicyTextView()
    }

    private fun createPrivacyPolicyTextView() {
        privacyPolicyTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }

        // startPhrase must contain endPhrase, or changeColor returns null and no text or link is
        // shown.
        val startPhrase = context.resources.getString(R.string.i_accept_the_terms_of_privacy_policy_text)
        val endPhrase = context.resources.getString(R.string.privacy_policy_text_2)

        val spannableTitle = changeColor(startPhrase, endPhrase)

        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the link is
        // drawn but does nothing.
        privacyPolicyTextView?.movementMethod = LinkMovementMethod.getInstance()
        privacyPolicyTextView?.text = spannableTitle

        privacyPolicyLayout?.addView(privacyPolicyTextView)
    }

    /**
     * The subtitle can wrap over several lines; its height is not fixed here but taken from
     * createLayout during onMeasure.
     */
    private fun createSubTitleView() {
        tvSubTitle = TextView(context).apply {
            id = R.id.tv_registration_sub_title
            text = context.resources.getString(R.string.confirm_country)
            setTextColor(ContextCompat.getColor(context, R.color.registration_screen_sub_title_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setSingleLine(false)
            setEms(26)
        }

        addView(tvSubTitle)
    }

    /**
     * No text is set here, so the switch button shows nothing until a caller sets it.
     */
    private fun createSwitchScreenBtn() {
        switchScreenButton = TextView(context).apply {
            id = R.id.switch_registration_email_or_phone_page
            setTextColor(ContextCompat.getColor(context, R.color.registration_switch_button_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            gravity = Gravity.CENTER
        }
        addView(switchScreenButton)
    }

    /**
     * The email field starts GONE. onLayout places it on the same row as the code and phone fields
     * only while it is VISIBLE, so a caller switching modes must also hide those two fields.
     */
    private fun createUserEmail() {
        enterUserEmail = EditText(context).apply {
            id = R.id.et_text_email
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = context.resources.getString(R.string.email)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            visibility = View.GONE
            setPadding(
                paddingLeft,
                0,
                0, getDp(10)
            )
        }
        addView(enterUserEmail)
    }

    private fun createUserId() {
        userId = EditText(context).apply {
            id = R.id.user_id
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = context.resources.getString(R.string.enter_phone_number)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setPadding(
                paddingLeft,
                0,
                0, getDp(10)
            )
        }

        addView(userId)
    }

    /**
     * Network state is read from the Engine singleton each time. Any exception, including the lack
     * of an activity to handle the view intent, is caught and only logged.
     */
    private fun onLinkClick(url: String) {
        try {
            val zangiNetworkService: IZangiNetworkService = Engine.getInstance().networkService
            if (zangiNetworkService.isOnline) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
            } else {
                if(context != null) {
                    BaseScreen.showCustomToast(context, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Log.i("TAG", "openWebPage error = " + e.message)
        }
    }

    /**
     * With topMargin = 45dp and padding = 16dp, the rows come out as follows: country name
     * 61–111dp, code and phone 111–161dp, switch button 171–221dp, privacy row 221–271dp.
     * super.onLayout runs first, so these calls override FrameLayout's default placement of every
     * child except the action button.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val height = bottom - top
        val width = right - left

        val margin = getDp(16)
        val padding = getDp(16)

        tvSubTitle?.layout(
            margin + getDp(4),
            VIEW_HEIGHT,
            width - getDp(16),
            SUB_TITLE_HEIGHT + getDp(5)
        )

        val topMargin = getDp(40) + getDp(5) + VIEW_HEIGHT

        countryName?.layout(
            margin + getDp(4),
            topMargin + padding,
            width - margin - getDp(4),
            topMargin + padding + WIGET_HEIGHT
        )
        // The code field spans 16–91dp; the phone field starts at 111dp, leaving a 20dp gap, and
        // runs to 16dp from the right edge.
        countryCode?.layout(
            margin,
            topMargin + padding + WIGET_HEIGHT,
            margin + getDp(75),
            topMargin + padding + WIGET_HEIGHT * 2
        )
        userId?.layout(
            margin + getDp(95),
            topMargin + padding + WIGET_HEIGHT,
            width - margin,
            topMargin + padding + WIGET_HEIGHT * 2
        )

        if (enterUserEmail != null) {
            if (enterUserEmail?.visibility == View.VISIBLE) {
                enterUserEmail?.layout(
                    margin,
                    topMargin + padding + WIGET_HEIGHT ,
                    width - getDp(16),
                    topMargin + padding + WIGET_HEIGHT * 2
                )
            }
        }

        // For example, a 360dp-wide view gives centerX = 32dp, so the switch button spans
        // 34–326dp. A view narrower than 296dp gives a negative centerX.
        val centerX = (width - VIEW_WIGHT) / 2

        switchScreenButton?.layout(
            centerX + getDp(2),
            topMargin + padding + WIGET_HEIGHT * 2 + getDp(10),
            centerX + VIEW_WIGHT - getDp(2),
            topMargin + padding + WIGET_HEIGHT * 3 + getDp(10)
        )

        privacyPolicyLayout?.layout(
            getDp(16),
            topMargin + padding + WIGET_HEIGHT * 3 + getDp(10),
            width - getDp(16),
            topMargin + padding + WIGET_HEIGHT * 4 + getDp(10)
        )

        // These coordinates are relative to privacyPolicyLayout; the text starts where the check
        // box ends. Because this call runs after the parent's layout, these bounds override the
        // LinearLayout's placement for this pass.
        privacyPolicyTextView?.layout(privacyPolicyCheckBox?.right ?: 0, getDp(2), width - getDp(16), WIGET_HEIGHT)

        // This equals the privacy row's bottom minus its own row, 221dp. So on a 721dp-tall view,
        // heightView = (721 - 221) / 5 = 100dp, in pixels.
        val managerHeight = topMargin + WIGET_HEIGHT * 3 + getDp(10) + padding
        heightView = (height - managerHeight) / 5
    }

    /**
     * super.onMeasure measures every child first, which gives the action button its size. The
     * explicit measures below then replace the sizes of the other children. The view always takes
     * the full spec sizes, whatever the measure mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val hightSize = MeasureSpec.getSize(heightMeasureSpec)

        val fontWidth = widthSize - getDp(16)

        // The subtitle height is recalculated from its current text at each measure, so changing
        // that text takes effect on the next measure pass.
        SUB_TITLE_HEIGHT = createLayout(fontWidth, tvSubTitle)?.height ?: getDp(70)

        tvSubTitle!!.measure(MeasureSpec.makeMeasureSpec(widthSize - getDp(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY))
        countryName!!.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        countryCode!!.measure(MeasureSpec.makeMeasureSpec(getDp(75), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        userId!!.measure(MeasureSpec.makeMeasureSpec(getDp(200), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        enterUserEmail!!.measure(MeasureSpec.makeMeasureSpec(widthSize - getDp(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        switchScreenButton!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - getDp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        privacyPolicyTextView!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - getDp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // The row is measured at width - 2dp, but onLayout gives it width - 32dp; its children's
        // final bounds come from onLayout.
        privacyPolicyLayout!!.measure(MeasureSpec.makeMeasureSpec(widthSize - getDp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))



        setMeasuredDimension(widthSize, hightSize)
    }

    /**
     * Both entries use the same colour, and the empty state set matches any state, so the box is
     * tinted identically whether it is checked or not. This method is public, so callers can apply
     * the same tint to other check boxes.
     */
    fun setCheckBoxColor(checkBox: CheckBox) {
        val colorStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf() )
        val colors = intArrayOf(ContextCompat.getColor(context, R.color.app_main_blue_color), ContextCompat.getColor(context, R.color.app_main_blue_color))
        val myColorList = ColorStateList(colorStates, colors)
        CompoundButtonCompat.setButtonTintList(checkBox, myColorList)
    }

}
