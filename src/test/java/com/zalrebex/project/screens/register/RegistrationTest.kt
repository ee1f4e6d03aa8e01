/*
 * Walks the registration flow end to end under Robolectric, with the replacement server supplying
 * verification codes and recording devices, passwords and profiles. start launches MainActivity,
 * which must hand off to RegistrationActivity, and rebuilds that activity from the captured
 * intent; helpers then show a chosen step by its StackEnum and idle the main looper so posted work
 * settles. signIn and enterCode are meant to be called in that order: the first submits a number
 * or email past the privacy check, the second reads the issued code from the server, tries a wrong
 * one first and ends on the permissions step.
 */
package com.zalrebex.project.screens.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.contacts.DeviceContacts
import com.zalrebex.project.screens.ui.CreatePasswordScreenUI
import com.zalrebex.project.screens.ui.EnterPinUI
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.screens.ui.GettingStartedScreenUI
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule
    val server = ReplacementServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(): RegistrationActivity {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, next.component!!.className)
        // Idling lets the first screen's delayed setup finish before tests read it.
        return Robolectric.buildActivity(RegistrationActivity::class.java, next).setup().get().also { idle() }
    }

    /**
     * Advancing two seconds runs main-looper tasks posted with delays up to that long.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Throws if no fragment is in the container.
     */
    private val RegistrationActivity.screen: Fragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /**
     * Returns the same activity so a step can be shown and read in one expression.
     */
    private fun RegistrationActivity.open(stackEnum: RegistrationActivity.StackEnum) = also { it.show(stackEnum); idle() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun signIn(activity: RegistrationActivity, number: String?, email: String?) {
        val ui = activity.open(RegistrationActivity.StackEnum.REGISTER_USER).screen.view as EnterUserIdUI
        if (email != null) {
            // The switch button turns the screen to email entry.
            ui.switchScreenButton!!.performClick()
            ui.enterUserEmail!!.setText(email)
        } else {
            ui.countryCode!!.setText("374")
            // Code 374 must resolve to Armenia before the number is typed.
            assertEquals("Armenia", ui.countryName!!.text.toString())
            ui.userId!!.setText(number)
        }
        // The first submit is made with the policy unticked and must be refused with a toast.
        ui.floatingActionButton!!.performClick()
        assertEquals(app.getString(R.string.accept_privacy_policy), toast())
        ui.privacyPolicyCheckBox!!.isChecked = true
        // The policy text must sit to the right of its checkbox, not overlap it.
        assertTrue(ui.privacyPolicyTextView!!.left >= ui.privacyPolicyCheckBox!!.right)
        ui.floatingActionButton!!.performClick()
    }

    private fun enterCode(activity: RegistrationActivity, id: String) {
        val pin = (activity.screen.view as EnterPinUI).enterPinCode!!
        val code = server.server.registration.codes[id]!!
        // A wrong code of the same width: code plus one, wrapped to four digits, so 0417 gives
        // 0418 and 9999 gives 0000.
        pin.setText(String.format("%04d", (code.toInt() + 1) % 10000))
        server.await { toast() == app.getString(R.string.wrong_code) }
        assertTrue(activity.screen is EnterPinScreen)
        pin.setText(code)
        // The right code moves on to the permissions step.
        server.await { activity.screen is RegistrationPermissionsFragment }
    }

    @Test
    fun gettingStartedPagesFollowTheButtonsAndEndOnStart() {
        val activity = start()
        val ui = activity.screen.view as GettingStartedScreenUI
        // Buttons are used only after the page animation has loaded.
        server.await { ui.animationView!!.composition != null }
        ui.nextBtn!!.performClick()
        idle()
        // computeScroll is driven by hand so the pager's scroll completes before currentItem is
        // read.
        ui.viewPager!!.computeScroll()
        assertEquals(1, ui.viewPager!!.currentItem)
        assertEquals(.4f, ui.animationView!!.progress, .01f)
        ui.previewBtn!!.performClick()
        idle()
        assertEquals(0, ui.viewPager!!.currentItem)
        // Four next clicks from page 0 reach the last of five pages, where the button reads start.
        repeat(4) { ui.nextBtn!!.performClick(); idle() }
        assertEquals(app.getString(R.string.getting_starting_start_btn), ui.nextBtn!!.text.toString())
        ui.nextBtn!!.performClick()
        idle()
        assertTrue(activity.screen is EnterUserIdScreen)
        // Each of the five pages shows its own content, also when restored after recreation.
        val restored = Robolectric.buildActivity(RegistrationActivity::class.java).setup().recreate().get().also { idle() }
        // The distinct view classes across the pager's child fragments must number five, one per
        // page.
        assertEquals(5, restored.screen.childFragmentManager.fragments.map { it.view!!.javaClass }.distinct().size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun numberAndRightCodeRegisterTheUser() {
        val activity = start()
        // The go button's word stays clear of its tint: the middle of its image has both glyph and gaps.
        val go = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888)
        (activity.open(RegistrationActivity.StackEnum.REGISTER_USER).screen.view as EnterUserIdUI).floatingActionButton!!.drawable.apply { setBounds(0, 0, 28, 28) }.draw(Canvas(go))
        // The drawable is drawn into a 28 by 28 bitmap; the middle 14 by 14 square, 196 pixels,
        // must hold both fully transparent and fully opaque pixels.
        val middle = (7 until 21).flatMap { x -> (7 until 21).map { y -> Color.alpha(go.getPixel(x, y)) } }
        assertTrue(middle.any { it == 0 } && middle.any { it == 255 })
        // With country code 374, 091234567 loses its leading zero and becomes 37491234567, the id
        // the later asserts use.
        signIn(activity, "091234567", null)
        server.await { activity.screen is EnterPinScreen }
        enterCode(activity, "37491234567")
        // Back after registering must not return to the getting-started pages.
        activity.onBackPressed()
        idle()
        assertFalse(activity.screen is GettingStartedScreen)
        assertEquals("37491234567", AppUserManager.userNumber)
        assertEquals("374", ZangiEngineUtils.getZipCode())
        assertEquals(RegistrationInfo("37491234567", 0), MainApplication.getCommonStorageService().getRegistrationInfoByUserId("37491234567"))
        val device = server.server.registration.devices["37491234567"]!!
        // DeviceData keeps one token, so a fresh instance gives the same value the server
        // recorded.
        assertEquals(listOf(DeviceData().apply { initData("en") }.deviceToken, "AM", "374"),
            listOf(device["deviceToken"], device["regionCode"], device["countryCode"]))
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    fun createPasswordChecksInOrderThenSetsItWithTheCode() {
        val activity = start()
        signIn(activity, null, "ann@example.com")
        // An email sign-in leads to password creation before the code.
        server.await { activity.screen is CreatePasswordScreen }
        var ui = activity.screen.view as CreatePasswordScreenUI
        assertEquals(app.getString(R.string.my_account_set_password_title), ui.titleText!!.text.toString())
        val confirm = ui.confirmPassword!!
        fun done(password: String, again: String) {
            ui.passwordEditText!!.setText(password)
            confirm.setText(again)
            confirm.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        // After mismatched entries of different lengths, continue stays disabled.
        done("abcd1234", "abcd123")
        assertFalse(ui.continueBtn!!.isEnabled)
        // With the server offline, the first check is connectivity, before any field is validated.
        server.offline()
        done("", "")
        assertEquals(app.getString(R.string.not_connected), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Reporting a connected network through the shadow lets the field checks run.
        shadowOf(SystemServiceManager.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED))
        done("", "")
        // Checks run in order: empty password, too short, missing confirmation, mismatch; each
        // done call stops at the first failure.
        assertEquals(app.getString(R.string.please_enter_password), toast())
        done("abc", "")
        assertEquals(app.getString(R.string.password_not_correct), toast())
        done("abcdefgh", "")
        assertEquals(app.getString(R.string.confirm_password), toast())
        done("abcdefgh", "abcdefgi")
        assertEquals(app.getString(R.string.password_do_not_match), toast())
        assertTrue(ui.continueBtn!!.isEnabled)
        ui.continueBtn!!.performClick()
        done("abcdefgh", "abcdefgh")
        // Eight letters with no digit pass the earlier checks but are refused by the rule dialog;
        // abcd1234 is accepted.
        assertEquals(app.getString(R.string.password_validation_rule), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        done("abcd1234", "abcd1234")
        idle()
        assertTrue(activity.screen is EnterPinScreen)
        enterCode(activity, "ann@example.com")
        assertEquals("abcd1234", server.server.registration.passwords["ann@example.com"])
        assertEquals("ann@example.com", AppUserManager.userEmail)
        assertEquals(1, MainApplication.getCommonStorageService().getRegistrationInfoByUserId(AppUserManager.userNumber)!!.isGeneratedPassword)
        // Once a password exists, the same step shows the change-password title.
        ui = activity.open(RegistrationActivity.StackEnum.CREATE_PASSWORD).screen.view as CreatePasswordScreenUI
        assertEquals(app.getString(R.string.my_account_change_password_title), ui.titleText!!.text.toString())
    }

    private fun permissionScreen(activity: RegistrationActivity): RegistrationPermissionFragmentUI {
        assertTrue(activity.screen is RegistrationPermissionsFragment)
        return activity.screen.view as RegistrationPermissionFragmentUI
    }

    /**
     * Casts the current screen, failing if the permissions fragment is not showing.
     */
    private val RegistrationActivity.stackEnum get() = (screen as RegistrationPermissionsFragment).stackEnum

    @Test
    fun declineAndContinueFollowThePermissionOrder() {
        val activity = start().open(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
        // Each decline moves to the next permission step: contacts, then storage, then the profile
        // screen.
        permissionScreen(activity).declineBtn!!.performClick()
        idle()
        assertEquals(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN, activity.stackEnum)
        permissionScreen(activity).declineBtn!!.performClick()
        idle()
        assertEquals(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN, activity.stackEnum)
        permissionScreen(activity).declineBtn!!.performClick()
        idle()
        assertTrue(activity.screen is AddProfileScreen)

        activity.open(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
        permissionScreen(activity).continueBtn!!.performClick()
        idle()
        assertEquals(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN, activity.stackEnum)
        // Approve asks for READ_CONTACTS alone; the result is delivered by hand after granting it
        // in the shadow.
        permissionScreen(activity).approveBtn!!.performClick()
        val contacts = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), contacts.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(contacts.requestCode, contacts.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN, activity.stackEnum)
        permissionScreen(activity).continueBtn!!.performClick()
        val storage = shadowOf(activity).lastRequestedPermission
        assertEquals(1007, storage.requestCode)
        // Storage denied in full still ends on the profile screen.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, IntArray(storage.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertTrue(activity.screen is AddProfileScreen)

        // With READ_CONTACTS still granted from above, continue skips the contacts step, loads Ann
        // and Bob, and lands on storage.
        DeviceContacts.install()
        activity.open(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
        permissionScreen(activity).continueBtn!!.performClick()
        server.await { ContactsManager.contacts.value!!.size == 2 }
        assertEquals(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN, activity.stackEnum)
    }

    @Test
    fun grantedStorageAsksForTheBatteryExemption() {
        // The battery settings intent is given a resolver so the app can start it.
        val battery = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(battery, ResolveInfo().apply {
            isDefault = true
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Battery" }
        })
        // Media permissions granted beforehand let continue skip the storage request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val activity = start().open(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
        permissionScreen(activity).continueBtn!!.performClick()
        // Started activities are drained until the battery request is found; filterEquals matches
        // it by action and data.
        val prompt = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.filterEquals(battery) }
        // Cancelling the prompt still leads to the profile screen.
        shadowOf(activity).receiveResult(prompt!!.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(activity.screen is AddProfileScreen)
    }

    @Test
    fun deviceTokenIsMadeOnceAndKept() {
        val first = DeviceData().apply { initData("pt BR") }
        assertNotNull(first.deviceToken)
        // The space in the language tag becomes a plus.
        assertEquals("pt+BR", first.language)
        // A second instance with another language reuses the first token.
        assertEquals(first.deviceToken, DeviceData().apply { initData("en") }.deviceToken)
    }

    @Test
    fun finishingOpensHomeWithTheProfileOnTheServer() {
        val activity = start()
        activity.number = "37491234567"
        activity.zipCode = "374"
        // Number and zip are set directly so registration can complete without the code steps.
        activity.registrationCompleted("37491234567")
        val ui = activity.open(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN).screen.view as android.view.ViewGroup
        // Child 1 is the submit control and child 0 the name field; with no name, a toast asks for
        // one.
        ui.getChildAt(1).performClick()
        assertEquals(app.getString(R.string.enter_your_name), toast())
        (ui.getChildAt(0) as TextView).text = "Ann"
        ui.getChildAt(1).performClick()
        server.await { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The profile is fetched again so the name is read from the server, not the local copy.
        Engine.getInstance().zangiProfileService.refreshMyProfile()
        server.await { Engine.getInstance().zangiProfileService.myProfile?.firstName == "Ann" }
    }
}
