package com.zalrebex.project.core.managers

/** Stand-in for the billing service, which is not part of this build: nobody has a subscription. */
object PremiumManager {
    fun isPremium(): Boolean = false
}
