/*
 * Builds and shows the app's AlertDialogs. Each showing helper returns at once for a null context.
 * Otherwise it configures a builder and passes it to the private show. That method applies the
 * cancelable flag, shows the dialog and records it as the current one. Only the last dialog shown
 * is tracked, through a weak reference, so dismissCurrentDialog can close it from anywhere without
 * keeping it alive.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import java.lang.ref.WeakReference

object AlertDialogUtils {

    /**
     * Weak, so a closed dialog or its finished activity can still be collected. For that reason
     * get() may return null.
     */
    private var currentDialog: WeakReference<Dialog>? = null

    /**
     * Throws on a null activity, unlike the other helpers, which return quietly.
     */
    @JvmStatic
    fun getAlertDialog(activity: Activity?): AlertDialog.Builder = AlertDialog.Builder(activity!!)

    /** The width of the app's dialogs: most of the screen, at most 400dp. */
    @JvmStatic
    fun getAlertSize(): Int {
        val metrics = MainApplication.mainContext.resources.displayMetrics
        // For example, 1080px wide at density 3 gives min(972, 1200) = 972px. A 2000px screen at
        // density 2 gives min(1800, 800) = 800px.
        return minOf((metrics.widthPixels * 0.9f).toInt(), (400 * metrics.density).toInt())
    }

    @JvmStatic
    fun setCurrentDialog(dialog: Dialog?) {
        currentDialog = dialog?.let { WeakReference(it) }
    }

    @JvmStatic
    fun dismissCurrentDialog() {
        // Dismisses only if the dialog is still showing. The reference is cleared either way.
        currentDialog?.get()?.let { if (it.isShowing) it.dismiss() }
        currentDialog = null
    }

    @JvmStatic
    fun showAlertWithMessage(context: Context?, message: String?, cancelable: Boolean) {
        context ?: return
        show(AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null), cancelable)
    }

    /**
     * A null context also makes the message null, and the overload called here then returns
     * without showing anything.
     */
    @JvmStatic
    fun showAlertWithMessage(context: Context?, messageRes: Int, cancelable: Boolean) =
        showAlertWithMessage(context, context?.getString(messageRes), cancelable)

    @JvmStatic
    fun showAlertWithMessage(context: Context?, titleRes: Int, messageRes: Int, cancelable: Boolean) {
        context ?: return
        show(AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes).setPositiveButton(R.string.ok, null), cancelable)
    }

    @JvmStatic
    fun showAlertWithMessage(context: Context?, titleRes: Int, message: String?, positiveRes: Int, negativeRes: Int,
                             positive: DialogInterface.OnClickListener?, negative: DialogInterface.OnClickListener?, cancelable: Boolean) {
        context ?: return
        show(AlertDialog.Builder(context).setTitle(titleRes).setMessage(message)
            .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative), cancelable)
    }

    @JvmStatic
    fun showAlertWithMessage(context: Context?, titleRes: Int, messageRes: Int, positiveRes: Int, negativeRes: Int,
                             positive: DialogInterface.OnClickListener?, negative: DialogInterface.OnClickListener?, cancelable: Boolean) =
        showAlertWithMessage(context, titleRes, context?.getString(messageRes), positiveRes, negativeRes, positive, negative, cancelable)

    /** The message with a button that copies it to the clipboard. */
    @JvmStatic
    fun showAlertWithMessageForCopy(activity: Activity?, message: String?, cancelable: Boolean) {
        activity ?: return
        // The clipboard entry has no label and holds the message exactly as shown. Cancel simply
        // closes the dialog.
        show(AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.copy) { _, _ ->
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, message))
        }.setNegativeButton(R.string.cancel, null), cancelable)
    }

    /** A list to pick one item from (checkedItem ticked, -1 for none); the delegate gets the item and closes the dialog with dismissCurrentDialog. */
    @JvmStatic
    fun showListDialog(context: Context?, titleRes: Int, items: List<String>, checkedItem: Int, delegate: AlertObject.DialogListItemClickDelegate) {
        // Tapping an item does not close the dialog by itself. The delegate receives the item's
        // text, not its index, and this dialog is always cancelable.
        context ?: return
        show(AlertDialog.Builder(context).setTitle(titleRes)
            .setSingleChoiceItems(items.toTypedArray(), checkedItem) { _, which -> delegate.dialogItemClick(items[which]) }, true)
    }

    private fun show(builder: AlertDialog.Builder, cancelable: Boolean) {
        val dialog = builder.setCancelable(cancelable).create()
        // With cancelable false, neither back nor a touch outside closes the dialog.
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.show()
        // Recorded after show. Any earlier tracked dialog is replaced without being dismissed.
        setCurrentDialog(dialog)
    }
}
