/*
 * Tests WebPageActivity, which takes "url" and "title" extras: the title goes to the action bar
 * and the URL is loaded into the web view with mixed content never allowed. Back and up step
 * through the web history before closing, an empty URL closes the screen, and a picked file
 * reaches the page's callback once. ShadowFileChooserParams is registered because Robolectric has
 * no WebView provider to parse the chooser's result.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.zalrebex.project.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebPageActivityTest {

    /**
     * setup runs the full lifecycle, so by return the page is loaded or the activity is already
     * finishing.
     */
    private fun open(url: String?) = Robolectric.buildActivity(WebPageActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebPageActivity::class.java).putExtra("url", url).putExtra("title", "Help")).setup().get()

    @Test
    fun showsTheTitleAndLoadsThePage() {
        val activity = open("http://localhost/help")
        assertEquals("Help", activity.supportActionBar!!.title)
        assertEquals("http://localhost/help", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.mWebView!!.settings.mixedContentMode)
    }

    @Test
    fun backAndUpStepThroughTheHistoryBeforeClosing() {
        val activity = open("http://localhost/help")
        val web = shadowOf(activity.mWebView)
        // While history can go back, both back and up call goBack, giving two invocations and no
        // finish.
        web.setCanGoBack(true)
        activity.onBackPressed()
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(2, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // Once history is empty, up closes the screen.
        web.setCanGoBack(false)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chosenFileReachesThePageOnce() {
        val activity = open("http://localhost/upload")
        val received = mutableListOf<Array<Uri>?>()
        // A minimal image chooser whose createIntent is the request the activity must start for a
        // result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(activity.mWebView).webChromeClient
        // true means the activity takes the request and will answer the callback later.
        assertTrue(chrome.onShowFileChooser(activity.mWebView, ValueCallback { received.add(it) }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The same result delivered twice still reaches the callback once, since it is used up by
        // the first.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, received.size)
        assertArrayEquals(arrayOf(picked), received[0])
    }

    @Test
    fun emptyUrlClosesTheScreen() {
        // An empty URL finishes the activity during setup.
        assertTrue(open("").isFinishing)
    }
}
