/*
 * Applies the notification preview choice picked in a dialog on the contact info screen. The
 * picked text is matched against the on, off and default strings. Each match starts a new thread
 * that runs the matching task with the fragment's number list, this listener and a weak reference
 * to the listener's NotificationManager. It then updates the layout description right away and
 * dismisses the dialog.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject

import java.lang.ref.WeakReference

class NotificationDialogItemClickListener(private val fragment: ContactInfoFragmentView) : AlertObject.DialogListItemClickDelegate {
    private val manager = NotificationManager()

    override fun dialogItemClick(itemStr: String) {
        // The listener keeps the strong reference in manager, and the tasks receive only this weak
        // one.
        val notificationManager = WeakReference(manager)
        // Items are matched by their displayed string, so their texts must equal these resources
        // in the current locale. If the number list is null, nothing happens and the dialog stays
        // open.
        if (itemStr == fragment.context!!.getString(R.string.on)) {
            val numbers = fragment.notificationPreviewNumberList
            if (numbers != null) {
                val thread = Thread(NotificationPreviewOnTask(numbers, this, notificationManager))
                thread.start()
                // The description is set before the thread finishes, so it shows the choice made,
                // not a confirmed state.
                fragment.notificationPreviewLayout?.setDescription(fragment.resources.getString(R.string.on))
                AlertDialogUtils.dismissCurrentDialog()
            }
        } else if (itemStr == fragment.context!!.getString(R.string.off)) {
            val numbers = fragment.notificationPreviewNumberList
            if (numbers != null) {
                val thread = Thread(NotificationPreviewOffTask(numbers, this, notificationManager))
                thread.start()
                fragment.notificationPreviewLayout?.setDescription(fragment.resources.getString(R.string.off))
                AlertDialogUtils.dismissCurrentDialog()
            }
        } else if (itemStr == fragment.context!!.getString(fragment.defaultTextId!!)) {
            val numbers = fragment.notificationPreviewNumberList
            if (numbers != null) {
                val thread = Thread(NotificationPreviewDefaultTask(numbers, this, notificationManager))
                thread.start()
                if (fragment.defaultTextId != null) {
                    fragment.notificationPreviewLayout?.setDescription(MainApplication.mainContext.getString(fragment.defaultTextId!!))
                } else {
                    // Without a stored id, the default text is chosen from the manager's default
                    // status for the SHOW_PREVIEW key and saved on the fragment; a null status
                    // throws.
                    fragment.defaultTextId = if (notificationManager.get()?.getDefaultNotificationStatus("com.zalrebex.project.SHOW_PREVIEW")!!) {
                        R.string.show_preview_default_on
                    } else {
                        R.string.show_preview_default_off
                    }
                    fragment.notificationPreviewLayout?.setDescription(MainApplication.mainContext.getString(fragment.defaultTextId!!))
                }
                AlertDialogUtils.dismissCurrentDialog()
            }
        }
    }

    /**
     * Multi-selection callbacks are ignored, because only single item clicks are acted on.
     */
    override fun choosedSelections(strList: List<String>) {}
}
