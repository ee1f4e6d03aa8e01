package com.zalrebex.project

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.register.RegistrationActivity

/** The launcher: a registered user goes on to the home screen, anyone else to registration. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (AppUserManager.isRegistered) HomeActivity::class.java else RegistrationActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
