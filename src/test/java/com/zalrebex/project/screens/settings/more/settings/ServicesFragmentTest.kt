/*
 * Robolectric tests for the services screen, opened the way the app opens it: ScreenService starts
 * BaseFragmentActivity, and the test builds that activity from the started intent. Before each
 * test, register() stores the number and a cached one-entry list named "Old" under
 * SERVISES_OBJECT. The tests check that a server answer replaces or clears that cache, that a
 * failed request keeps it and shows a toast, and that an "id" extra leads to a join dialog. rows()
 * and row() read the list by binding holders by hand, and alert() reads the latest dialog's
 * message.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ScreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServicesFragmentTest {
    @get:Rule
    val server = ReplacementServerRule()
    private val config = ZangiConfigurationService.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun register() {
        config.putString(AppUserManager.NUMBER_KEY, "37411", true)
        // The cached list. It is what the screen shows when the server gives no answer.
        config.putString("SERVISES_OBJECT", """[{"serviceId":"9","name":"Old"}]""", true)
    }

    /** Opens the services screen the way the program does, with the host's intent extras. */
    private fun open(intent: Intent = Intent(app, BaseFragmentActivity::class.java)): AppCompatActivity {
        // showFragment only starts an activity. started() then builds that activity so the
        // fragment actually runs.
        ScreenService().showFragment(ServicesFragment::class.java, intent)
        return started()
    }

    private fun started(): AppCompatActivity {
        val next = shadowOf(app).nextStartedActivity
        // The activity class comes from the intent's component, so the same helper also builds the
        // item screen a row opens.
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out AppCompatActivity>, next).setup().get()
    }

    private fun view(activity: Activity) = activity.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ServiceFragmentView

    /** The list's row at a position, as the adapter binds it. */
    private fun row(activity: Activity, position: Int): TextView {
        val recycler = view(activity).joinedServiceRecyclerView
        val adapter = recycler.adapter as ServicesAdapter
        // Each call creates and binds a new holder for the position, independent of the
        // RecyclerView's layout.
        return adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }.textView
    }

    private fun rows(activity: Activity): List<String> = view(activity).joinedServiceRecyclerView.let { recycler ->
        if (recycler.visibility != View.VISIBLE) emptyList() else (0 until recycler.adapter!!.itemCount).map { row(activity, it).text.toString() }
    }

    /**
     * Gives null when no dialog has been shown, for example after ShadowDialog.reset().
     */
    private fun alert(): String? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun serversListReplacesTheCacheAndATapOpensTheService() {
        // Joins service 2 through the API before the screen opens, so the server's list has one
        // entry, named Taxi.
        HTTPServices.api.joinService("37411", "2").execute()
        val activity = open()
        server.await { rows(activity) == listOf("Taxi") }
        // The server's answer overwrote the cached "Old" list.
        assertTrue(config.getString("SERVISES_OBJECT", null)!!.contains("\"name\":\"Taxi\""))
        row(activity, 0).performClick()
        val item = started()
        assertEquals("Taxi", item.title)
        // The item screen's text is "@" plus the service's id-like handle, a blank line, then its
        // description.
        assertEquals("@taxi\n\nOrder a taxi by message", (item.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as TextView).text)
    }

    @Test
    fun emptyListShowsNotJoinedAndClearsTheCache() {
        val activity = open()
        server.await { view(activity).notJoinedService.visibility == View.VISIBLE }
        // An empty answer removes the cache key, so the getString default, null, comes back.
        assertNull(config.getString("SERVISES_OBJECT", null))
    }

    @Test
    fun offlineOrUnansweredKeepsTheCachedListAndSaysNotConnected() {
        // Stopping the server makes the request fail to connect.
        server.server.stop()
        var activity = open()
        server.await { ShadowToast.shownToastCount() == 1 }
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Old"), rows(activity))
        // Second case: the rule's offline mode. The cached list must still show.
        server.offline()
        activity = open()
        assertEquals(listOf("Old"), rows(activity))
        // Two toasts in total, one for each open.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun inviteAsksWithTheServiceNameThenJoins() {
        // An "id" extra is an invite, and the screen asks about the service it names.
        val activity = open(Intent(app, BaseFragmentActivity::class.java).putExtra("id", "taxi-7305"))
        server.await { alert() == "Do you want to join Taxi?" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        server.await { rows(activity) == listOf("Taxi") }
        // The invite is used once: coming back to the screen asks nothing more.
        ShadowDialog.reset()
        // Detaching and reattaching the fragment rebuilds its view, as when the user comes back to
        // the screen.
        activity.supportFragmentManager.run { findFragmentById(R.id.fragment_container)!!.let { beginTransaction().detach(it).commitNow(); beginTransaction().attach(it).commitNow() } }
        // Gives background work about half a second, with the main looper run each 10 ms, so a
        // second dialog would have time to appear.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun unknownInviteAndAlreadyJoinedServiceGiveTheirAlerts() {
        open(Intent(app, BaseFragmentActivity::class.java).putExtra("id", "nope"))
        // An invite id the server does not know gives the join error.
        server.await { alert() == app.getString(R.string.join_error_dialog_desc) }
        // With service 2 already joined, accepting the same invite gives the already-connected
        // alert.
        HTTPServices.api.joinService("37411", "2").execute()
        open(Intent(app, BaseFragmentActivity::class.java).putExtra("id", "taxi-7305"))
        server.await { alert() == "Do you want to join Taxi?" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        server.await { alert() == app.getString(R.string.already_connect_dialog_desc) }
    }
}
