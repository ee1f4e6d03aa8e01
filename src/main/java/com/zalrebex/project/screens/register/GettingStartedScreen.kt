/*
 * Runs a five-page onboarding pager with Previous and Next buttons, a page indicator and a Lottie
 * animation whose progress follows the swipe. onCreateView builds the layout from
 * GettingStartedScreenUI, connects the adapter, the scroll listener, the indicator and the
 * buttons, and then replaces the pager's scroller. Scroll callbacks drive setAnimationProgress,
 * and page selection drives updateButtonState. Pressing Next on the last page hands control back
 * through screenManager.gettingStartedEnded(). Each page is a GettingStartedPagerFragment that
 * reads its section number from its arguments.
 */
package com.zalrebex.project.screens.register

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.lerp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.GettingStartedScreenUI
import com.zalrebex.project.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.project.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.project.utils.ui.GettingStartedSeventhPageUI
import com.zalrebex.project.utils.ui.GettingStartedSixthPageUI
import com.zalrebex.project.utils.ui.GettingStartedThirdPageUI
import com.rd.PageIndicatorView
import java.lang.reflect.Field

class GettingStartedScreen : BaseScreen(), View.OnClickListener {

    /**
     * Casts the host activity again on every access, so it fails with a cast exception if the
     * fragment is detached or hosted by any activity other than RegistrationActivity.
     */
    val screenManager: RegistrationManager
        get() = activity as RegistrationActivity

    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mLottieAnimationView: LottieAnimationView
    private lateinit var mNextButton: TextView
    private lateinit var mPreviousButton: TextView
    private lateinit var mPagerAdapter: GettingStartedPagerAdapter
    private lateinit var mViewPager: ViewPager

    // Lottie progress at each page boundary; scrolling interpolates between neighbours
    private val ANIMATION_TIMES = floatArrayOf(
            .2f, .4f, .6f, .8f, 1f, 1.2f
    )

    var loginPagesListener: LoginPagesListener? = null

    /**
     * Next on the last index (PAGE_COUNT - 1 = 4) ends the flow, and on any earlier page it moves
     * one page forward. Previous moves one page back and does nothing on page 0.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_button_id -> if (mViewPager.currentItem == mPagerAdapter.count - 1) {
                screenManager.gettingStartedEnded()
            } else if (this.mViewPager.currentItem < mPagerAdapter.count) {
                mViewPager.setCurrentItem(mViewPager.currentItem + 1)
            }
            R.id.preview_button_id -> if (mViewPager.currentItem > 0) {
                mViewPager.setCurrentItem(mViewPager.currentItem - 1)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val gettingStartedScreenUI = GettingStartedScreenUI(context!!, isTablet(context!!))
        screenManager.setTitle(R.string.titel_zangi)
        // The toolbar is hidden while these pages are shown.
        screenManager.setToolbarVisibility(false)

        mLottieAnimationView = gettingStartedScreenUI.animationView!!
        mLottieAnimationView.setAnimation("why-zangi.json")
        // Plays the animation from 0 up to the first boundary value, 0.2, over one second. Settled
        // on page 0, setAnimationProgress also yields 0.2, so the intro hands over without a jump.
        val animator = ValueAnimator.ofFloat(0f, ANIMATION_TIMES[0]).setDuration(1000)
        animator.addUpdateListener { animation -> mLottieAnimationView.progress = animation.animatedValue as Float }
        animator.start()

        mPagerAdapter = GettingStartedPagerAdapter(childFragmentManager)

        mViewPager = gettingStartedScreenUI.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // A limit of PAGE_COUNT keeps the views of all five pages alive, so swiping never rebuilds
        // a page.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Called on every scroll frame, so the animation follows the finger, not just the
                // final page.
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        mPagerIndicator = gettingStartedScreenUI.pageIndicator!!
        // The indicator gets its count before it is bound to the pager, and page 0 is preselected
        // to match the pager's starting item.
        mPagerIndicator.setCount(PAGE_COUNT)
        mPagerIndicator.setSelection(0)
        mPagerIndicator.setViewPager(mViewPager)

        mPreviousButton  = gettingStartedScreenUI.previewBtn!!
        mNextButton  = gettingStartedScreenUI.nextBtn!!
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Runs after the adapter is set, so the swapped scroller governs every later transition,
        // including button-driven ones.
        setViewPagerScroller()

        return gettingStartedScreenUI
    }


    /**
     * During a swipe, pos is the left page and percent runs from 0 to 1, so the progress is
     * blended between ANIMATION_TIMES[pos] and ANIMATION_TIMES[pos + 1]. For example, halfway from
     * page 1 to page 2 gives lerp(.4, .6, .5) = .5. On the last page (pos 4) the array index
     * reaches 5, which is why the array has six entries.
     */
    private fun setAnimationProgress(pos: Int, percent: Float) {
        mLottieAnimationView.progress = lerp(ANIMATION_TIMES[pos], ANIMATION_TIMES[pos + 1], percent)

    }

    /**
     * Multiplies the scroll duration in the custom scroller. A value of 1 leaves page transitions
     * at the pager's own speed.
     */
    private val ANIMATION_SPEED_FACTOR: Int = 1

    // Replaces the ViewPager's private scroller so page transitions can be slowed down
    private fun setViewPagerScroller() {
        // Reads the private mScroller and static sInterpolator fields by name. If either field is
        // missing or inaccessible, the exception is swallowed and the pager keeps its default
        // scroller.
        try {
            val scrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField: Field = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            // The static interpolator is read with get(null) and reused, so only the duration
            // differs from the stock behaviour.
            val scroller: Scroller = object : Scroller(context, interpolatorField.get(null) as Interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            scrollerField.set(this.mViewPager, scroller)
        } catch (e: NoSuchFieldException) {
            // Do nothing.
        } catch (e: IllegalAccessException) {
        }
    }


    /**
     * Both buttons are reset to visible with empty text on every call, because the same two views
     * serve every page. Previous becomes INVISIBLE on page 0, so it still takes up space and Next
     * does not shift.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.visibility = View.VISIBLE
        mNextButton.visibility = View.VISIBLE
        mNextButton.text = ""
        mPreviousButton.text = ""
        if (position == 0) {
            mPreviousButton.visibility = View.INVISIBLE
        }
        // On the last page, Next becomes a bold blue start label with no arrow icon. Every other
        // page shows only the next arrow drawable.
        if (position == mPagerAdapter.count - 1) {
            mNextButton.ellipsize = TextUtils.TruncateAt.END
            mNextButton.setTextColor(ContextCompat.getColor(context!!, R.color.app_main_blue_color))
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mNextButton.setText(getString(R.string.getting_starting_start_btn))
            mNextButton.gravity = Gravity.CENTER_VERTICAL
            mNextButton.typeface = Typeface.DEFAULT_BOLD
        } else {
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
            mNextButton.text = ""
        }
    }

    /**
     * The adapter uses childFragmentManager, so the page fragments belong to this screen. It
     * creates one fragment per position, from 0 to PAGE_COUNT - 1.
     */
    inner class GettingStartedPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return GettingStartedPagerFragment.Companion.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    class GettingStartedPagerFragment : Fragment() {

        // Kept in the arguments, so a page restored after recreation shows its own section.
        private var mSectionNumber: Int
            get() = arguments?.getInt(SECTION_NUMBER) ?: 0
            set(value) { arguments = Bundle().apply { putInt(SECTION_NUMBER, value) } }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Maps sections 0 to 4 onto the five page layouts. When the fragment has no context,
            // it builds the layout with MainApplication.mainContext instead.
            val view: View? = when (mSectionNumber) {
                0 -> if (context != null) {
                    GettingStartedFirstPageUI(context!!)
                } else {
                    GettingStartedFirstPageUI(MainApplication.mainContext)
                }
                1 -> if (context != null) {
                    GettingSartedSecondPageUi(context!!)
                } else {
                    GettingSartedSecondPageUi(MainApplication.mainContext)
                }
                2 -> if (context != null) {
                    GettingStartedThirdPageUI(context!!)
                } else {
                    GettingStartedThirdPageUI(MainApplication.mainContext)
                }
                3 -> if (context != null) {
                    GettingStartedSixthPageUI(context!!)
                } else {
                    GettingStartedSixthPageUI(MainApplication.mainContext)
                }
                4 -> if (context != null) {
                    GettingStartedSeventhPageUI(context!!)
                } else {
                    GettingStartedSeventhPageUI(MainApplication.mainContext)
                }
                else -> null
            }

            // Any other section gives null, and view!! then throws. Every page layout is expected
            // to contain learn_more_button, which is always hidden here.
            learnMoreButton = view!!.findViewById(R.id.learn_more_button)
            learnMoreButton.visibility = View.GONE

            return view
        }

        private lateinit var learnMoreButton: TextView

        /**
         * Goes through the mSectionNumber setter, which replaces the arguments Bundle, so it must
         * run before the fragment is attached.
         */
        private fun setSectionNumber(sectionNumber: Int) {
            mSectionNumber = sectionNumber
        }

        companion object {
            private const val SECTION_NUMBER = "section_number"

            /**
             * The only way the adapter creates a page is through this method, which puts the
             * position into the arguments.
             */
            fun newInstance(sectionNumber: Int): GettingStartedPagerFragment {
                val fragment = GettingStartedPagerFragment()
                fragment.setSectionNumber(sectionNumber)
                return fragment
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Sets the adapter count, the indicator count and the offscreen limit. ANIMATION_TIMES
         * needs PAGE_COUNT + 1 entries to cover the scroll from the last page.
         */
        private const val PAGE_COUNT = 5
    }
}
