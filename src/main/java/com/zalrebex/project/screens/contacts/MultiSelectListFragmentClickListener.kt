/*
 * Runs the confirm action of the multi-select contact list on a background AsyncTask, choosing the
 * work by the fragment's multySelectType. Each click cancels any earlier task, shows the progress
 * layout and disables the action button before the work starts. doInBackground reads the
 * fragment's selection list and services and returns true when the screen should close.
 * onPostExecute then calls fragment.back(); false or null hides the progress and re-enables the
 * button so the user can retry.
 */
package com.zalrebex.project.screens.contacts

import android.os.AsyncTask
import android.view.View

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.AlertDialogUtils

import java.util.Locale

internal class MultiSelectListFragmentClickListener(private val fragment: MultiSelectListFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only a task not yet cancelled is cancelled. cancel(false) does not stop a doInBackground
        // that is already running, but it keeps that task's onPostExecute from running, so only
        // the newest task can close the screen or restore the button.
        if (fragment.doneAsyncTask != null && !fragment.doneAsyncTask!!.isCancelled) {
            fragment.doneAsyncTask!!.cancel(false)
        }
        // The task is stored on the fragment so a repeated click can cancel it, and it runs on
        // MainApplication.mainExecutor.
        fragment.doneAsyncTask = object : AsyncTask<Void?, Boolean?, Boolean?>() {
            protected override fun onPreExecute() {
                super.onPreExecute()
                if (fragment.progressLayout != null) {
                    fragment.progressLayout!!.setVisibility(View.VISIBLE)
                }
                if (fragment.actionButton != null) {
                    fragment.actionButton!!.setEnabled(false)
                }
            }

            protected override fun doInBackground(vararg params: Void?): Boolean? {
                // With no list there is nothing to act on, so false keeps the screen open and
                // re-enables the button.
                if (fragment.multiSelectArrayList == null) {
                    return false
                }
                when (fragment.multySelectType) {
                    MultySelectType.BLOCK_CONTACTS -> {
                        val list = ArrayList<String?>()
                        // Collects the numbers to block. A selected item with a zangiNumber adds
                        // one number, normalized to E.164 without plus using mZipCode and skipped
                        // if that gives null; otherwise every non-null fullNumber of its contact
                        // is added.
                        for (i in fragment.multiSelectArrayList!!.indices) {
                            if (fragment.multiSelectArrayList!!.get(i).isSelected) {
                                if (fragment.multiSelectArrayList!!.get(i).zangiNumber != null) {
                                    val number: String? = ZangiEngineUtils.getE164WithoutPlus(fragment.multiSelectArrayList!!.get(i).zangiNumber!!.number, fragment.mZipCode, false)
                                    if (number != null) {
                                        list.add(number)
                                    }
                                } else if (fragment.multiSelectArrayList!!.get(i).contact != null) {
                                    for (number in fragment.multiSelectArrayList!!.get(i).contact.contactNumbers) {
                                        if (number.fullNumber != null) {
                                            list.add(number.fullNumber!!)
                                        }
                                    }
                                }
                            }
                        }
                        // Blocked numbers that are no longer selected get unblocked
                        val tmpBlockedNumbers = ArrayList<String?>()
                        for (blockedNumber in fragment.engine.zangiBlockContactService.allBlockNumbers) {
                            tmpBlockedNumbers.add(blockedNumber.blockedNumber)
                        }
                        // Selected numbers are taken out of the unblock list only when more
                        // numbers are blocked than selected. For example, with 2 blocked and 3
                        // selected, both blocked numbers are passed to unblock.
                        if (tmpBlockedNumbers.size > list.size) {
                            tmpBlockedNumbers.removeAll(list)
                        }
                        // Unblocking runs before blocking, so a number found in both lists ends up
                        // blocked. Calls with the selected numbers are hung up in between.
                        fragment.engine.zangiBlockContactService.unBlockContactNumber(tmpBlockedNumbers, fragment.mZipCode)
                        fragment.hangUpCallWithBlockContact(list)
                        fragment.engine.zangiBlockContactService.blockContactNumber(list, fragment.mZipCode)
                    }
                    MultySelectType.FAVORITE -> {
                        // Both favorite modes pass the fragment's selectedList to the same
                        // addToFavorit call.
                        fragment.addToFavorit(fragment.selectedList)
                    }
                    MultySelectType.REMOVE_FROM_FAVORITE -> {
                        fragment.addToFavorit(fragment.selectedList)
                    }
                    MultySelectType.INVITE -> {
                        val nativeStringNum = ArrayList<String?>()
                        val nativeInvitationNums = ArrayList<String?>()
                        // A contact with several numbers adds the number stored in fvNumbers under
                        // its identifire, if there is one. A single-number contact adds that
                        // number, with null sent as an empty string, and contacts without numbers
                        // are skipped.
                        for (i in fragment.multiSelectArrayList!!.indices) {
                            if (fragment.multiSelectArrayList!!.get(i).isSelected) {
                                val contact = fragment.multiSelectArrayList!!.get(i).contact
                                if (contact.contactNumbers.size > 1) {
                                    val id = contact.identifire
                                    val number = fragment.fvNumbers.get(id)
                                    if (number != null) {
                                        nativeStringNum.add(number)
                                    }
                                } else if (contact.contactNumbers.size == 1) {
                                    var number: String? = contact.firstContactNumber!!.number
                                    if (number == null) {
                                        number = ""
                                    }
                                    nativeStringNum.add(number)
                                }
                            }
                        }
                        InviteController.showInviteShareMessage(nativeStringNum, nativeInvitationNums, false, fragment, null)
                    }
                    MultySelectType.ADD_CALL_PARTICIPANTS -> {
                        val numbers = ArrayList<String?>()
                        val participants = ArrayList<Any>()
                        for (item in fragment.multiSelectArrayList!!) {
                            if (item.isSelected) {
                                // Numbers here are normalized with ZangiEngineUtils.getZipCode()
                                // rather than mZipCode. zangiNumber is asserted non-null, so a
                                // selected item without one throws.
                                val number: String? = ZangiEngineUtils.getE164WithoutPlus(item.zangiNumber!!.number, ZangiEngineUtils.getZipCode(), false)
                                if (number != null) {
                                    numbers.add(number)
                                    participants.add(item.zangiNumber!!)
                                }
                            }
                        }
                        // With enough numbers, MinCountRunnable is posted to the UI thread and the
                        // task returns true. With too few, the minimum-count alert is shown on the
                        // UI thread and the screen stays open; for example, with MIN_ALLOWED_COUNT
                        // of 3 and 2 numbers selected, the alert appears.
                        if (numbers.size >= fragment.MIN_ALLOWED_COUNT) {
                            view.post(MinCountRunnable)
                        } else {
                            view.post(object : Runnable {
                                override fun run() {
                                    val formatedStr = java.lang.String.format(Locale.getDefault(), fragment.getString(R.string.min_invitation_count), fragment.MIN_ALLOWED_COUNT)
                                    AlertDialogUtils.showAlertWithMessage(fragment.getContext(), formatedStr, true)
                                }
                            })
                            return false
                        }
                    }

                    MultySelectType.CONTACT_FORWARD -> {
                        for (k in fragment.multiSelectArrayList!!.indices) {
                            if (fragment.multiSelectArrayList!!.get(k).isSelected) {
                                // Each selected number is sent to the current conversation as a
                                // contact message, with its first contact's display name. With no
                                // current conversation nothing is sent, but the task still returns
                                // true.
                                val number = fragment.multiSelectArrayList!!.get(k).zangiNumber.number
                                val displayName = fragment.multiSelectArrayList!!.get(k).zangiNumber.firstContact?.displayName
                                if (number != null) {
                                    if (ConversationManager.currentConversation != null) {
                                        fragment.engine.messagingService.sendContact(ConversationManager.currentConversation!!.conversationJid, number, null, displayName, ConversationManager.currentConversation!!.isGroup(), null)
                                    }
                                }
                            }
                        }
                    }

                    else -> {}
                }
                // Types without a branch also reach this line, so they close the screen too.
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                // Only an explicit true closes the screen; false or null undoes the changes made
                // in onPreExecute.
                if (result == true) fragment.back()
                else {
                    if (fragment.progressLayout != null) {
                        fragment.progressLayout!!.setVisibility(View.GONE)
                    }
                    if (fragment.actionButton != null) {
                        fragment.actionButton!!.setEnabled(true)
                    }
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }
}
