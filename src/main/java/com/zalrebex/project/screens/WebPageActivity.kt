/*
 * Shows one web page, given by the "url" extra and titled by the "title" extra, in a
 * JavaScript-enabled WebView with swipe-to-refresh. The refresh spinner starts in onPageStarted
 * and stops in onPageFinished, and a swipe reloads the page. File inputs on the page take one of
 * two paths. From Lollipop on, onShowFileChooser keeps the callback in uploadMessage. Before that,
 * openFileChooser keeps it in mUploadMessage and also offers a camera shot. onActivityResult
 * answers whichever callback is pending and then clears it. The WebView's history is saved to and
 * restored from the instance-state bundle.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.project.R
import java.io.File

class WebPageActivity : AppCompatActivity() {

    var mWebView: WebView? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Pending Lollipop-and-later file-input callback; it is set by onShowFileChooser and must be
     * answered and cleared in onActivityResult.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1

    /**
     * Pending pre-Lollipop callback, paired with the camera output URI below.
     */
    private var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * File URI handed to the camera; it is returned when a capture result arrives without data.
     */
    private var mCapturedImageURI: Uri? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null) return
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            // Cleared so a later result cannot reach a callback that has already been answered.
            uploadMessage = null
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return
            }
            // A cancel yields null, which still releases the page's pending chooser. A camera shot
            // comes back without data and is the file given as its output.
            val result = if (resultCode != RESULT_OK) null else intent?.data ?: mCapturedImageURI
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(
            this, "Failed to Upload Image", Toast.LENGTH_LONG
        ).show()
    }

    override fun onBackPressed() {
        // Back first walks the page's own history and only leaves the activity when the history is
        // empty.
        if (mWebView != null && mWebView!!.canGoBack()) {
            mWebView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_page)

        val intent = getIntent()
        val title = intent.getStringExtra("title")
        // A missing or empty title gives a blank action bar title instead of the default label.
        if (title == null || title!!.isEmpty()) {
            if (supportActionBar != null) supportActionBar!!.title = ""
        } else {
            if (supportActionBar != null) supportActionBar!!.title = title
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }

        val url = intent.getStringExtra("url")
        if (url == null || url.isEmpty()) {
            finish()
        }
        mWebView = findViewById(R.id.web_view)
        // JavaScript and DOM storage are enabled for the page, and pinch zoom is on without the
        // on-screen zoom buttons.
        mWebView?.settings?.run {
            javaScriptEnabled = true
        }
        mWebView?.settings?.builtInZoomControls = true
        mWebView?.settings?.domStorageEnabled = true
        mWebView?.settings?.displayZoomControls = false
        mWebView?.settings?.useWideViewPort = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTP resources never load inside HTTPS pages, and third-party cookies are accepted
            // for this view.
            mWebView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true)
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mWebView?.reload()
            }
        })
        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId())
                // Returning true marks every console message as handled. The three-argument
                // overload it forwards to is empty, so the output goes nowhere.
                return true
            }

            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {

            }

            // From Lollipop on the page's file input arrives here; onActivityResult answers it.
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                uploadMessage = callback
                startActivityForResult(params.createIntent(), REQUEST_SELECT_FILE)
                return true
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri?>) {
                openFileChooser(uploadMsg, "")
            }

            fun openFileChooser(
                uploadMsg: ValueCallback<Uri?>, acceptType: String
            ) {
                mUploadMessage = uploadMsg
                try {
                    val imageStorageDir: File = File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                        ),
                        "AndroidExampleFolder"
                    )
                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs()
                    }
                    // Names the capture "IMG_" plus the current time in milliseconds plus ".jpg",
                    // so shots taken at different moments do not collide.
                    val file = File(
                        imageStorageDir.toString() + File.separator + "IMG_" + System.currentTimeMillis().toString() + ".jpg"
                    )
                    mCapturedImageURI = Uri.fromFile(file)
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)

                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = "image/*"

                    val chooserIntent = Intent.createChooser(i, "Image Chooser")
                    // The chooser lists gallery or document sources for images, with the camera
                    // offered as an extra initial choice.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))

                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)
                } catch (e: Exception) {
                }
            }

            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri?>, acceptType: String, capture: String
            ) {
                openFileChooser(uploadMsg, acceptType)
            }
        }

        mWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                swipeRefreshLayout?.isRefreshing = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }

        // On recreation, the page comes back through onRestoreInstanceState rather than a fresh
        // load.
        if (savedInstanceState == null) {
            mWebView?.loadUrl(url ?: "")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves like back, so it also steps through web history
            // first.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the WebView's back/forward list in the same bundle that onRestoreInstanceState
        // later reads.
        mWebView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView?.restoreState(savedInstanceState)
    }
}
