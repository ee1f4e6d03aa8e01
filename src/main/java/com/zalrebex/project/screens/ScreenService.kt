package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalrebex.project.MainApplication

/** Shows a screen (fragment) in its own BaseFragmentActivity. */
class ScreenService {

    fun showFragment(fragment: Class<out Fragment>) = showFragment(fragment, null)

    fun showFragment(fragment: Class<out Fragment>, arguments: Bundle?) {
        showFragment(fragment, Intent(MainApplication.mainContext, BaseFragmentActivity::class.java).apply {
            if (arguments != null) putExtra(BaseFragmentActivity.ARGUMENTS, arguments)
        })
    }

    /** The intent's extras reach the activity; with newInstance the activity starts in a new task. */
    fun showFragment(fragment: Class<out Fragment>, intent: Intent, mainActivity: Activity? = null, newInstance: Boolean = false) {
        intent.putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragment.name)
        if (mainActivity == null || newInstance) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        (mainActivity ?: MainApplication.mainContext).startActivity(intent)
    }
}
