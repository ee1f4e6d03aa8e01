/*
 * Sets up process-wide state once the app starts. It stores the application context for code that
 * has no Context of its own, applies the saved night mode and touches the notification manager.
 * The companion's executor, main-thread handler and storage service are created when the companion
 * first loads.
 */
package com.zalrebex.project

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.CommonStorageService
import com.zalrebex.project.screens.AppearanceActivity
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This has to come first: reading mainContext before it is set throws, because the
        // property is lateinit.
        mainContext = applicationContext
        AppearanceActivity.applyNightMode()
        SystemServiceManager.getNotificationManager()
    }

    companion object {
        /** The application context; getMainContext() returns the same one. */
        @get:JvmName("mainContextValue")
        lateinit var mainContext: Context

        /**
         * Java callers use this method. The property's getter is renamed to mainContextValue so
         * that the two JVM names do not clash.
         */
        @JvmStatic
        fun getMainContext(): Context = mainContext

        /** The pool the app's AsyncTasks run on. */
        val mainExecutor: Executor = Executors.newCachedThreadPool()

        /**
         * HTTPServices posts Retrofit callbacks through this handler, so they run on the main
         * thread.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        private val commonStorageService = CommonStorageService()

        @JvmStatic
        fun getCommonStorageService(): CommonStorageService = commonStorageService
    }
}
