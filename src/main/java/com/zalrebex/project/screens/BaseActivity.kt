package com.zalrebex.project.screens

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.managers.SystemServiceManager
import java.util.Locale

/** The app's activities: their resources follow the language and the stored text size (FONT_SCALE_SIZE). */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(SystemServiceManager.setLocale(newBase, Locale.getDefault().language, Locale.getDefault()))
    }
}

/** A screen that shows only its title. */
open class TitledActivity(private val titleRes: Int) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(titleRes)
    }
}
