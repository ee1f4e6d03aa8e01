package com.zalrebex.project.managers

import android.content.Intent
import android.net.Uri
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.screens.BaseScreen

object InviteController {

    /**
     * Shares the invite text: as an SMS to the numbers given, or through the share chooser when
     * there are none. Callable from any thread. The text is made at once, so the flag and the
     * loading view the callers pass are not needed.
     */
    @JvmStatic
    fun showInviteShareMessage(numbers: List<String?>?, invitationNumbers: List<String?>?, isFromChat: Boolean,
                               screen: BaseScreen, loadingView: ILoadingView?) {
        val text = MainApplication.mainContext.getString(R.string.invite_text, ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal))
        val to = numbers.orEmpty() + invitationNumbers.orEmpty()
        val intent = if (to.isEmpty()) {
            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
        } else {
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to.joinToString(";"))).putExtra("sms_body", text)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mainThread { (screen.activity ?: MainApplication.mainContext).startActivity(intent) }
    }
}
