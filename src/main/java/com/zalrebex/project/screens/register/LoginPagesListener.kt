/*
 * Lets a login page ask its host to show another page.
 */
package com.zalrebex.project.screens.register

interface LoginPagesListener {
    fun showScreen(screen: LoginActivity.ScreenEnum)
}
