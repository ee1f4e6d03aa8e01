/*
 * Builds and drives a settings list screen whose rows come from feature flags and whose taps are
 * routed by each row's label text. createArray fills itemsList in display order, onCreateView
 * hands that list to ScreenTabAdapter and makes this screen the adapter's delegate, and
 * itemOnClick matches the tapped label against the same strings to open fragments, activities, web
 * pages or dialogs. The header shows the user's avatar and account; setProfilePicture redraws it
 * at creation, on every resume and when a profile-picture broadcast for the owner's number
 * arrives. Low bandwidth mode and VoIP blocking bypass are cached in fields, persisted through the
 * storage service and reloaded in onResume. Receivers and the NotificationCenter observer set up
 * during creation are released in onDestroy and onDestroyView.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.WhyZangiFragmentActivity
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.WebPageActivity
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.LogManager

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Serves as the delegate of ScreenTabAdapter, so row taps arrive in itemOnClick together with the
 * row's label and view.
 */
class ScreenTabMore : BaseScreen(), ScreenItemsOnClick {

    /**
     * Fully qualified class name, used both as this screen's id in init and as the log tag.
     */
    private val TAG = ScreenTabMore::class.java.canonicalName

    private var recyclerView: RecyclerView? = null
    private var adapter: ScreenTabAdapter? = null
    private var userName: TextView? = null
    private var account: TextView? = null
    /**
     * Progress overlay shown while a virtual number token is fetched or a log upload runs; it is
     * hidden again when the fetch finishes or the upload broadcast arrives.
     */
    private var logUploadProgressBar: RelativeLayout? = null
    private var avatarIcon: ImageView? = null
    private var serverName: TextView? = null
    /**
     * Hides the progress overlay and shows a confirmation alert when a log upload broadcast
     * arrives; created in onCreateView, registered in onResume and unregistered in onDestroy.
     */
    private var logUpdateToAWSReceiver: BroadcastReceiver? = null
    private val checkerTransferClick: Boolean = true
    /**
     * Rows in display order, replaced by createArray; onResume edits an entry of this list by
     * index and then notifies the adapter at that same index.
     */
    private var itemsList: ArrayList<ScreenTabItemModel>? = null
    private var transferRelativeLayout: RelativeLayout? = null
    /**
     * Redraws the avatar when a profile-picture broadcast names the owner's number; registered in
     * onCreateView and unregistered in onDestroy.
     */
    private var profileBroadcastReceiver: BroadcastReceiver? = null
    private var photoUri: Uri? = null
    private var imageLoader: ContactAvatarAndInitialLoder? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Registered user id read once at construction; used to locate the avatar file and to match
     * profile-picture broadcasts.
     */
    private var owner_number: String? = null
    /**
     * Whether the low bandwidth row is offered at all, taken from Constants in init; the
     * m-prefixed fields hold the user's on/off choice instead.
     */
    private var isLowBandwidthModeEnable: Boolean? = false
    /**
     * Whether the VoIP blocking bypass row is offered; init sets it to false, so createArray
     * leaves that row out.
     */
    private var isVoipBlockingEnable: Boolean? = false
    /**
     * Cached copies of the stored on/off choices, read in init and read again in onResume so
     * values changed elsewhere are picked up.
     */
    private var mVoipBlockingSettings: Boolean? = false
    private var mLowBandwidthSettings: Boolean? = false
    private var mIsEncryptionTest: Boolean? = false
    /**
     * Host activity captured in onCreateView; while it is null several methods do nothing or fall
     * back to the application context or the engine's main activity.
     */
    private var activity: Activity? = null
    /**
     * A weak reference, so holding it here does not keep the fragment reachable for garbage
     * collection.
     */
    private var thisWeak = WeakReference<ScreenTabMore>(null)

    /**
     * Synchronized accessor over thisWeak; it is set from a runnable posted in onCreateView, and
     * reading it after the fragment has been collected yields null.
     */
    var instance: ScreenTabMore?
        @Synchronized get() = thisWeak.get()
        @Synchronized set(instance) {
            if (instance != null) {
                thisWeak = WeakReference(instance)
            }
        }

    /**
     * Runs at construction, before any view or activity exists, so only flags and stored settings
     * are read here; the stored toggles are refreshed again in onResume.
     */
    init {
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        this.setScreenId(TAG)
        this.setScreenType(SCREEN_TYPE.MORE_T)
        owner_number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        this.isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        this.isVoipBlockingEnable = false
        this.mVoipBlockingSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        this.mLowBandwidthSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        this.mIsEncryptionTest = Constants.IS_ENCRYPTION_TEST
    }

    /**
     * Starts the sticker screen from the captured activity; with no captured activity it does
     * nothing.
     */
    private fun _openStickersTab() {
        if (activity != null) {
            val intent = Intent(activity, StickersTabActivity::class.java)
            activity!!.startActivity(intent)
        }
    }

    fun getLowBandwidthSettings(): Boolean? {
        return mLowBandwidthSettings
    }

    /**
     * Writes the value to storage in its string form before updating the cache, so the stored
     * setting and the field agree once the call returns.
     */
    fun setLowBandwidthSettings(mLowBandwidthSettings: Boolean?) {
        getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, mLowBandwidthSettings.toString())
        this.mLowBandwidthSettings = mLowBandwidthSettings
    }

    fun getVoipBlockingSettings(): Boolean? {
        return mVoipBlockingSettings
    }

    /**
     * Same write-then-cache order as setLowBandwidthSettings, for the VoIP blocking choice.
     */
    fun setVoipBlockingSettings(mVoipBlockingSettings: Boolean?) {
        getStorageService().setSettings(Constants.TURN_ON_VOIP_BLOCKING, mVoipBlockingSettings.toString())
        this.mVoipBlockingSettings = mVoipBlockingSettings
    }

    // Low bandwidth mode and VoIP blocking bypass exclude each other
    private fun turnOnOffLowBandwithMode(isChecked: Boolean?) {
        // Persisting comes first so that the network-type report sent to ProjectWrapper right
        // afterwards runs with the new setting already stored.
        setLowBandwidthSettings(isChecked)
        ProjectWrapper.onNetChange(NetUtils.getNetworkType().value)
        // isChecked must be non-null here. Turning the mode on while VoIP blocking is on turns
        // that off; the nested call passes false, so it returns without calling back and the
        // mutual recursion stops after one step.
        if (isChecked!!) {
            if (getVoipBlockingSettings()!!) {
                turnOnOffVoipBlocking(false)
            }
        }
    }

    private fun turnOnOffVoipBlocking(isChecked: Boolean?) {
        setVoipBlockingSettings(isChecked)
        // Mirror of the low bandwidth rule: turning this on while low bandwidth is on calls
        // turnOnOffLowBandwithMode(false), which stores false and stops, so these two methods
        // never leave both switched on.
        if (isChecked!!) {
            if (getLowBandwidthSettings()!!) {
                turnOnOffLowBandwithMode(false)
            }
        }
    }

    /**
     * Dispatches on the row label. Translated labels are compared with resource strings taken from
     * the host activity, or from the application context when none is captured, and debug rows are
     * matched by their literal text. The first matching branch wins and an unmatched label does
     * nothing. The local activity shadows the field and falls back to the engine's main activity
     * for building intents.
     */
    override fun itemOnClick(label: String?, view: ScreenTabItem?) {
        label?.let {
            val resources = activity?.resources ?: MainApplication.mainContext.resources
            val activity = activity ?: Engine.getInstance().mainActivity
            when (it) {
                resources.getString(R.string.personal_messages) -> openPersonallMessage()

                resources.getString(R.string.why_zangi_title) -> openWhyZangi()

                resources.getString(R.string.about_zangi) -> openWhyZangi()

                resources.getString(R.string.low_bandwidch_mode_title) -> getScreenService().showFragment(LowDataUsageFragment::class.java)

                resources.getString(R.string.bypass_voip_blocking_title) -> turnOnOffVoipBlocking(getVoipBlockingSettings())

                resources.getString(R.string.stickers_store_text) -> openSticker()

                resources.getString(R.string.web_desk_text) -> getScreenService().showFragment(WebDeskFragment::class.java)

                // Balance and premium rows start their activities from this fragment, with the
                // resolved local activity as the intent's context.
                resources.getString(R.string.title_balance_more) -> {
                    var intent = Intent(activity, BuyCreditActivity::class.java)
                    startActivity(intent)
                }

                resources.getString(R.string.virtual_number) -> {
                    openVirtualNumberPage()
                }

                // The tapped row view is passed on as the loading indicator, so it must implement
                // ILoadingView or be null, otherwise the cast fails.
                resources.getString(R.string.title_invite_to_zangi) -> InviteController.showInviteShareMessage(null, null, false, this, view as ILoadingView?)

                resources.getString(R.string.premium) -> {
                    var intent = Intent(activity, PremiumActivity::class.java)
                    startActivity(intent)
                }

                resources.getString(R.string.faq_title) -> {
                    // The FAQ address is the configured application link with /faq appended;
                    // openWebPage then checks connectivity before opening it.
                    val url = ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal) + "/faq"
                    openWebPage(url)
                }

                resources.getString(R.string.how_to_use_zangi_text) -> getScreenService().showFragment(HowToUseAppFragment::class.java)

                // Uses the fragment's own context rather than the resolved activity, so this
                // branch needs the fragment to be attached.
                resources.getString(R.string.appearance) -> {
                    val intent = Intent(context, AppearanceActivity::class.java)
                    startActivity(intent)
                }

                // Hosted in a new BaseFragmentActivity whose intent is built from the application
                // context, with this screen's activity passed as the main activity and a fresh
                // fragment instance requested.
                resources.getString(R.string.my_free_Roamings) -> getScreenService().showFragment(ScreenMyRoamings::class.java, Intent(MainApplication.mainContext, BaseFragmentActivity::class.java), mainActivity = this.activity, newInstance = true)

                resources.getString(R.string.chat_settings) -> getScreenService().showFragment(ChatSettingsFragment::class.java)

                resources.getString(R.string.privacy_settings) -> getScreenService().showFragment(PrivacySettingsFragment::class.java)

                resources.getString(R.string.notification_settings) -> getScreenService().showFragment(NotificationSettingsFragment::class.java)

                resources.getString(R.string.data_storage) -> {
                    val intent = Intent(activity, DataStorageActivity::class.java)
                    startActivity(intent)
                }

                resources.getString(R.string.font_scale_size_alert_title) -> showFontAlertDialog()

                resources.getString(R.string.zangi_language) -> getScreenService().showFragment(ChooseLanguageFragment::class.java)

                resources.getString(R.string.virtual_network) -> getScreenService().showFragment(VirtualNetworkFragment::class.java)

                resources.getString(R.string.servics) -> getScreenService().showFragment(ServicesFragment::class.java)

                "Functionality Switcher" -> getScreenService().showFragment(AppFunctionalitySwitcher::class.java)

                // Debug row whose label is the configured server host itself, so this branch
                // matches only while the stored host still equals the text the row was given in
                // createArray or onResume.
                getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)) -> getScreenService().showFragment(ServerFragment::class.java)

                "send_logs" -> LogManager.sendLogs(context!!, view as ILogView)

                "remove_logs" -> deleteLogs()

                "Encryption turnOff" -> encryptionTurnOff()

                "Encryption turnOn" -> encryptionTurnOn()

            }

        }
    }

    /**
     * Both encryption rows only flip CryptManager's decryption switch; passing true turns
     * decryption off and false turns it back on.
     */
    private fun encryptionTurnOff() {
        CryptManager.setTurnOffDecryption(true)
    }

    private fun encryptionTurnOn() {
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Starts a conversation with the user's own profile key and then finishes the host when it is
     * a BaseFragmentActivity; without a profile nothing happens.
     */
    private fun openPersonallMessage() {
        val profile = Engine.getInstance().getZangiProfileService().getMyProfile()
        if (profile != null) {
            startConversation(profile.key)
            if (activity != null && activity is BaseFragmentActivity) {
                (activity as BaseFragmentActivity).finish()
            }
        }
    }

    /**
     * Requires connectivity, otherwise a not-connected message is shown. A stored sticker share
     * flag is reset to false when set. When hasPermission reports true the store opens at once;
     * otherwise the callback opens it only on a granted result.
     */
    private fun openSticker() {
        val netWorkService = Engine.getInstance().getNetworkService()
        if (netWorkService.isOnline) {
            if (Engine.getInstance().getConfigurationService().getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
                Engine.getInstance().getConfigurationService().putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true)
            }
            if (ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                            if (result) {
                                _openStickersTab()
                            }
                        }
                    })) {
                _openStickersTab()
            }
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    /**
     * Fetches a virtual number token on MainApplication.mainExecutor with the progress overlay
     * visible. The token is appended to a server path, so user number 100 and token abc give
     * serverUrl/api/dids/100/abc, which opens in WebPageActivity. An IOException yields null, and
     * a null or empty token shows a server error toast instead.
     */
    private fun openVirtualNumberPage() {
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                logUploadProgressBar?.visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Void?): String? {
                return try {
                    ZangiHTTPServices.getInstance().virtualNumberToken
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            }

            override fun onPostExecute(result: String?) {
                logUploadProgressBar?.visibility = View.GONE
                if (!TextUtils.isEmpty(result)) {
                    val url = ZangiHTTPServices.getInstance().serverUrl + "/api/dids/" + AppUserManager.userNumber + "/" + result
                    openWebView(url, MainApplication.mainContext.getString(R.string.virtual_number))
                } else {
                    showCustomToast(MainApplication.mainContext, R.string.not_connected_server_error)
                }
                super.onPostExecute(result)
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW when online; offline it shows a toast
     * only if an activity is captured. Any exception, such as no app handling the intent, is
     * logged and swallowed.
     */
    private fun openWebPage(url: String?) {
        try {
            val netWorkService = Engine.getInstance().getNetworkService()
            if (netWorkService.isOnline) {
                val webpage = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } else {
                activity?.let { showCustomToast(it, R.string.not_connected) }
            }
        } catch (ex: Exception) {
            Log.i(TAG, "openWebPage error = " + ex.message)
        }
    }

    /**
     * Opens the page inside WebPageActivity. It is started from the application context, which
     * Android only allows with FLAG_ACTIVITY_NEW_TASK, so the flag is needed here.
     */
    private fun openWebView(url: String?, title: String?) {
        try {
            val netWorkService = Engine.getInstance().getNetworkService()
            if (netWorkService.isOnline) {
                val intent = Intent(MainApplication.mainContext, WebPageActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                MainApplication.mainContext.startActivity(intent)
            } else {
                activity?.let { showCustomToast(it, R.string.not_connected) }
            }
        } catch (ex: Exception) {
            Log.i(TAG, "openWebPage error = " + ex.message)
        }

    }

    /**
     * Both the why and about rows land here. With the why screen enabled it opens
     * WhyZangiFragmentActivity, doing nothing when no activity is captured; otherwise it opens the
     * configured application link through openWebPage.
     */
    private fun openWhyZangi() {
        if (Constants.IS_WHY_APP_ENABLED) {
            if (activity != null) startActivity(Intent(activity, WhyZangiFragmentActivity::class.java))
        } else {
            val url = ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal)
            openWebPage(url)
        }
    }

    private fun deleteLogs() {
        val builder = AlertDialogUtils.getAlertDialog(activity)
        builder.apply {
            setCancelable(true)
            setTitle("Remove Logs")
            setPositiveButton("Remove") { _, _ -> }
            setNegativeButton("Cancel") { _, _ -> }
        }
        val dialog = builder.create()
        dialog.let {
            it.setCanceledOnTouchOutside(true)
            it.show()
            AlertDialogUtils.setCurrentDialog(it)
        }
    }

    private fun sendLog() {
        val builder = AlertDialogUtils.getAlertDialog(activity)
        builder.also {
            it.setCancelable(true)
            it.setItems(arrayOf<CharSequence>("send server log", "send email"), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    when (which) {
                        0 -> {
                            logUploadProgressBar?.visibility = View.VISIBLE
                            sendLogViaAmazon()
                        }

                        1 -> sendLogViaEmail()
                    }
                }
            })
        }
        val dialog = builder.create()
        dialog.let {
            it.setCanceledOnTouchOutside(true)
            it.show()
            AlertDialogUtils.setCurrentDialog(it)
        }
    }

    private fun sendLogViaAmazon() {
        val thread = Thread(Runnable {
            try {
                ZangiFileUtils.copyFile(File(Log.getTodayLogName()), File(Log.getTodayLogName("tmp")))
            } catch (e: IOException) {
                Log.i(TAG, "IOException!!!!")
                return@Runnable
            }
            val file = File(Log.getTodayLogName("tmp"))
            val message = ZangiMessagingService.generateAmazonLogMessage(file.absolutePath, file.name, "", false, "")
            if (message != null) {
                ZangiEngine.getInstance().messagingService.sendDocumentFile(message, null)
            }
        })
        thread.start()
    }

    private fun sendLogViaEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String?>(ProjectWrapper.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal)))
        val calendar = Calendar.getInstance()
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_" + calendar.time + " " + DeviceManager.getModelSDKString())
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"))
        var uri: Uri? = null
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.parse("file://" + Log.getTodayLogName())
        } else {
            if (this.activity != null) uri = FileProvider.getUriForFile(getActivity()!!, "com.ohho.mobi.ohhoappp.provider", File(Log.getTodayLogName()))
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(emailIntent)
    }


    /**
     * Fills the header name and avatar from the user's own profile. An existing avatar file is
     * decoded and drawn as a circle. When the profile names an image but no file exists and its
     * state is 1, 2 or 5, a download is requested instead, and profileBroadcastReceiver calls this
     * method again when a matching broadcast arrives. A missing profile or empty image field shows
     * the default avatar.
     */
    private fun setProfilePicture() {
        val profileService = zangiProfileService
        val profile = profileService.myProfile
        if (profile != null) {
            if (userName != null) {
                userName!!.text = ZangiProfileServiceImpl.setNameByProfile(profile, getString(R.string.your_name))
            }
            val imagePath = Engine.getInstance().getZangiProfileService().getProfileAvatarDir(owner_number)
            if (profile.img != null && profile.img.isNotEmpty()) {
                val fileNameWithoutExtension = zangiProfileService.isFileExist(owner_number, true)
                if (fileNameWithoutExtension) {
                    val options: BitmapFactory.Options
                    var imageBitmap: Bitmap?
                    options = BitmapFactory.Options()
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    options.outHeight = avatarIcon?.layoutParams?.height ?: 0
                    options.outWidth = avatarIcon?.layoutParams?.width ?: 0
                    // A null bitmap, for example from an unreadable file, leaves whatever avatar
                    // is already shown.
                    imageBitmap = BitmapFactory.decodeFile(imagePath, options)
                    if (imageBitmap != null) {
                        avatarIcon?.setImageBitmap(ZangiFileUtils.CircleBitmap(imageBitmap, 0))
                    }
                } else if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                    zangiProfileService.downloadProfilesBucketFromAmazon(profile, owner_number, "avatar")
                }
            } else {
                avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
            }
        } else {
            avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    private fun configureNetworkLayout(virtualNetwork: VirtualNetwork?) {
    }

    /**
     * Builds the rows in display order from feature flags; without a captured activity the list
     * comes back empty. Rows passed View.VISIBLE are the ones given a description text, and the
     * labels used here must match those in itemOnClick for taps to be handled.
     */
    internal fun createArray(): ArrayList<ScreenTabItemModel> {
        // A new list replaces the field on each call, so itemsList refers to the rows built most
        // recently.
        itemsList = ArrayList()
        if (activity != null) {
            if (Constants.HAS_INVITE_FRIENDS) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.title_invite_to_zangi), "", R.drawable.menu_invite_friends, View.GONE, 0))
            if (Constants.IS_DESKTOP_WEB_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.web_desk_text), "", R.drawable.menu_desktop, View.GONE, 0))
            }
            if (isLowBandwidthModeEnable!!) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.low_bandwidch_mode_title), activity!!.resources.getString(R.string.low_bandwidch_mode_text), R.drawable.menu_low_data_usage, View.VISIBLE, 0))
            if (Constants.IS_BALANCE_ENABLE) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.title_balance_more), "", R.drawable.menu_balance, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.virtual_number), "", R.drawable.ic_virtual_number, View.GONE, 0))
            if (Constants.IS_PERSONAL_MESSAGES_ENABLED) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.personal_messages), "", R.drawable.menu_personal, View.GONE, 0))

            if (isVoipBlockingEnable!!) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.bypass_voip_blocking_title), activity!!.resources.getString(R.string.bypass_voip_blocking_text), R.drawable.voip_icon, View.VISIBLE, 0))
            if (Constants.IS_STICKER_MARKET_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.stickers_store_text), "", R.drawable.menu_stickers, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.chat_settings), "", R.drawable.menu_chats, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.privacy_settings), "", R.drawable.menu_privacy, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.notification_settings), "", R.drawable.menu_notifications, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.data_storage), "", R.drawable.menu_data_storage, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.font_scale_size_alert_title), "", R.drawable.menu_text_size, View.GONE, 0))
            if (Constants.IS_LANGUAGE) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.zangi_language), "", R.drawable.menu_languages, View.GONE, 0))
            if (Constants.IS_CALL_FORWARDING_ENABLED) itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.my_free_Roamings), "", R.drawable.menu_call_forwarding, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.servics), activity!!.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, View.VISIBLE, 0))

            // Encryption test rows reuse the services description and icon; their literal labels
            // are the keys itemOnClick matches.
            if (Constants.IS_ENCRYPTION_TEST) {
                itemsList?.add(ScreenTabItemModel("Encryption turnOff", activity!!.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, View.VISIBLE, 0))
                itemsList?.add(ScreenTabItemModel("Encryption turnOn", activity!!.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, View.VISIBLE, 0))
            }

            if (Constants.IS_WHY_APP_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.why_zangi_title), "", R.drawable.menu_why, View.GONE, 0))
            } else {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.about_zangi), "", R.drawable.menu_why, View.GONE, 0))
            }
            if (Constants.IS_FAQ_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.faq_title), "", R.drawable.menu_faq, View.GONE, 0))
            }
            if (Constants.IS_HOW_TO_USE_ZANGI_ENABLED) {
                itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.how_to_use_zangi_text), "", R.drawable.ic_how_to_use_in_settings_info_icon, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(activity!!.resources.getString(R.string.appearance), "", R.drawable.ic_appereance, View.GONE, 0))
            // Debug rows are appended last in a fixed order, and onResume relies on the server
            // host row sitting fourth from the end: with 20 rows it is at index 16, followed by
            // send_logs, remove_logs and the version row.
            if (Constants.IS_DEBUG) {
                itemsList!!.add(ScreenTabItemModel("Functionality Switcher", "", R.drawable.default_contact_avatar, View.GONE, 0))
                // The label is the stored server host, falling back to the wrapper's server URL
                // when nothing is stored.
                itemsList!!.add(ScreenTabItemModel(getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)), "", R.drawable.default_contact_avatar, View.GONE, 0))
                itemsList!!.add(ScreenTabItemModel("send_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                itemsList!!.add(ScreenTabItemModel("remove_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                val text = "Version Name    1.1.4 (114)"
                itemsList!!.add(ScreenTabItemModel("Debug Version", text, R.drawable.default_contact_avatar, View.VISIBLE, 0))
            }
        }
        return itemsList as ArrayList<ScreenTabItemModel>
    }

    /**
     * Builds the header and list only when attached to an activity; without one it returns a null
     * view but still adds the observers below. The views are looked up before setProfilePicture
     * writes into them, and the list is built after activity is captured because createArray
     * returns an empty list otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView: ScreenTabMoreItem? = null
        this.activity = getActivity()
        if (this.activity != null) {
            rootView = ScreenTabMoreItem(this.activity!!)
            avatarIcon = rootView!!.getUserAvatarImageView()
            setHasOptionsMenu(true)
            account = rootView!!.findViewById<TextView>(R.id.account)
            logUploadProgressBar = rootView!!.findViewById<RelativeLayout>(R.id.log_upload_progress)
            val myAccount = rootView!!.findViewById<RelativeLayout>(R.id.my_accaunt)
            userName = rootView!!.findViewById<TextView>(R.id.account_id)
            setProfilePicture()
            myAccount.setOnClickListener { }
            logUpdateToAWSReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    logUploadProgressBar?.visibility = View.GONE
                    AlertDialogUtils.showAlertWithMessage(activity, "log uploaded successfully to amazon", true)
                }
            }
            // Reacts only to broadcasts naming the owner's number in E.164 form without the plus
            // and carrying a picture URI extra; updates for other numbers are ignored.
            profileBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val extra = intent.getStringExtra("com.zalrebex.project.PROFILE_PICTURE_USER_NUMBER")
                    if (extra != null && extra == ZangiEngineUtils.getE164WithoutPlus(owner_number, ZangiEngineUtils.getZipCode(), false)) {
                        if (intent.hasExtra("com.zalrebex.project.PROFILE_PICTURE_URI")) {
                            setProfilePicture()
                        }
                    }
                }
            }
            // Registered here and unregistered only in onDestroy, so avatar updates still arrive
            // while the screen is in the background.
            activity!!.registerReceiver(profileBroadcastReceiver, IntentFilter("com.zalrebex.project.PROFILE_PICTURE_INTENT"))
            recyclerView = rootView!!.screenRecycler
            adapter = ScreenTabAdapter(activity!!, createArray())
            recyclerView?.adapter = adapter
            // Setting the delegate is what routes row taps into itemOnClick.
            adapter?.setDelegate(this)
            // Posted to the root view's queue, so the instance reference is published only after
            // the current main-thread work finishes.
            rootView!!.post {
                instance = this@ScreenTabMore
            }
        }

        // The observer is bound to this fragment's lifecycle, so LiveData stops delivering once
        // the fragment is destroyed.
        VirtualNetworkManager.getVirtualNetworkData().observe(this, { virtualNetwork ->
            configureNetworkLayout(virtualNetwork)
        })
        // Premium status changes refresh the premium row's description; this observer is removed
        // in onDestroyView.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_PREMIUM) {
            updatePremiumItem();
        }

        return rootView
    }

    /**
     * Finds the first row titled with the premium string, sets its description to subscribed or
     * not subscribed from PremiumManager, and posts the adapter notification to the main handler
     * so it runs on the main thread whichever thread delivered the update. An empty or missing
     * adapter list, or no such row, changes nothing.
     */
    private fun updatePremiumItem() {
        if (adapter?.items.isNullOrEmpty()) return
        val size = adapter?.items!!.size
        for (i in 0 until size) {
            val model = adapter?.items!!.get(i)
            if (model.text.isNullOrEmpty()) continue
            if (model.text == activity?.resources?.getString(R.string.premium)) {
                model.textDesc = if (PremiumManager.isPremium()) activity?.resources?.getString(R.string.subscribed) else activity?.resources?.getString(R.string.not_subscribed_text)
                MainApplication.mainHandler.post {
                    adapter!!.notifyItemChanged(i)
                }
                return;
            }
        }
    }

    /**
     * Unregisters both broadcast receivers from the host activity, provided one is still attached.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.instance = null
        super.onDestroyView()
        getActivity()?.let { hostActivity ->
            hostActivity.unregisterReceiver(profileBroadcastReceiver)
            hostActivity.unregisterReceiver(logUpdateToAWSReceiver)
        }
    }

    /**
     * Removes this screen's NotificationCenter observer added in onCreateView, so premium updates
     * stop arriving once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
    }

    /**
     * Refreshes state that can change while the screen is hidden: the avatar, the cached toggle
     * settings, the account line and, in debug builds, the server host row.
     */
    override fun onResume() {
        super.onResume()
        setProfilePicture()
        this.mVoipBlockingSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        this.mLowBandwidthSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        // Shows the email only when the user has one and email display is turned on; otherwise the
        // user number is shown.
        val accAdd = if (AppUserManager.isHaveEmail && Constants.IS_DISPLAY_EMAIL_TURN_ON) AppUserManager.userEmail else AppUserManager.userNumber.toString()

        account?.setTextWithDividerIfNeeded(accAdd)

        if (Constants.IS_DEBUG) {
            // In debug builds a long press on the account line opens a dialog with the user number
            // that can be copied.
            account?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    val msg = AppUserManager.userNumber
                    AlertDialogUtils.showAlertWithMessageForCopy(activity, msg, true)
                    return true
                }
            })
        }

        if (Constants.IS_DEBUG) {
            if (itemsList != null) {
                // Index size - 4 is the server host row appended by createArray; the row is
                // rewritten and redrawn only when the stored host differs from its current text.
                if (itemsList!![itemsList!!.size - 4].text != getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))) {
                    itemsList!![itemsList!!.size - 4].text = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
                    adapter?.notifyItemChanged(itemsList!!.size - 4)
                }
            }
        }

        if (activity != null) {
            activity!!.registerReceiver(logUpdateToAWSReceiver, IntentFilter("log_upload_intent_filter"))
        }

        if (VirtualNetworkManager.getVirtualNetworkData().value == null) {
            configureNetworkLayout(null)
        } else {
            configureNetworkLayout(VirtualNetworkManager.getVirtualNetworkData().value as VirtualNetwork)
        }
    }

    /**
     * On stop, the host activity is passed to enableMyAppForShare when one is attached.
     */
    override fun onStop() {
        super.onStop()
        var mainActivity = getActivity()
        if (mainActivity != null) enableMyAppForShare(mainActivity)
    }


}
