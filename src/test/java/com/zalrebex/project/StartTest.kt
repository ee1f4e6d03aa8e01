/*
 * A Robolectric test of the launch path with the replacement server running. With a stored user
 * number, MainActivity must start HomeActivity. The home activity built from that intent must then
 * be the current instance of both HomeActivity and Engine.
 */
package com.zalrebex.project

import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val server = ReplacementServerRule()

    @Test
    fun launcherOpensTheHomeScreenForARegisteredUser() {
        // A stored number is what marks the user as registered for this launch.
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, "37411", true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric records started activities instead of launching them. This line takes the
        // intent MainActivity sent.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        assertSame(home, HomeActivity.getInstance())
        assertSame(home, Engine.getInstance().mainActivity)
    }
}
