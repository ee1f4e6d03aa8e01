/*
 * Builds the More tab's screen in code. A vertical column holds the account header above a
 * RecyclerView, and a hidden full-screen progress cover is layered over that column. In the
 * header, the avatar sits at the start, with the name beside it and the account line below the
 * name. Other code reaches the parts through the avatar getter, the public list, and the resource
 * ids set here.
 */
package com.zalrebex.project.items

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/** The More tab's view: the account (avatar, name, account line), the rows, and a progress cover. */
class ScreenTabMoreItem(activity: Activity) : FrameLayout(activity) {

    /**
     * The avatar is a field because createAccount places it in the header and
     * getUserAvatarImageView hands it out. It is created before init runs, since initializers run
     * in declaration order.
     */
    private val avatar = ImageView(activity)
    val screenRecycler = RecyclerView(activity)

    init {
        setBackgroundColor(ContextCompat.getColor(activity, R.color.background_color))
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        column.addView(createAccount(activity))
        screenRecycler.layoutManager = LinearLayoutManager(activity)
        // A height of 0 with weight 1 makes the list fill whatever height the account header
        // leaves.
        column.addView(screenRecycler, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column)

        // The cover is added after the column, so it draws on top. Being clickable, it keeps
        // touches from reaching the rows while it is shown.
        val progressCover = RelativeLayout(activity)
        progressCover.id = R.id.log_upload_progress
        progressCover.visibility = View.GONE
        progressCover.isClickable = true
        progressCover.gravity = Gravity.CENTER
        progressCover.addView(ProgressBar(activity))
        addView(progressCover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getUserAvatarImageView(): ImageView = avatar

    private fun createAccount(activity: Activity): RelativeLayout {
        val account = RelativeLayout(activity)
        account.id = R.id.my_accaunt
        account.setPadding(16.getDp(), 16.getDp(), 16.getDp(), 16.getDp())
        // The avatar needs an id because the END_OF rules below place both text lines relative to
        // it.
        avatar.id = View.generateViewId()
        account.addView(avatar, RelativeLayout.LayoutParams(56.getDp(), 56.getDp()))

        val name = TextView(activity)
        name.id = R.id.account_id
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        name.setTextColor(ContextCompat.getColor(activity, R.color.color_black_text_color))
        val nameParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        nameParams.addRule(RelativeLayout.END_OF, avatar.id)
        nameParams.marginStart = 16.getDp()
        account.addView(name, nameParams)

        val number = TextView(activity)
        number.id = R.id.account
        number.setTextColor(ContextCompat.getColor(activity, R.color.color_black_sub_text_color))
        val numberParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        numberParams.addRule(RelativeLayout.END_OF, avatar.id)
        // Placed BELOW the name's id, the account line sits under the name, with the same 16dp
        // start margin after the avatar.
        numberParams.addRule(RelativeLayout.BELOW, R.id.account_id)
        numberParams.marginStart = 16.getDp()
        account.addView(number, numberParams)
        return account
    }
}
