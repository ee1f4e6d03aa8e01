/*
 * Setting keys, read through SoundVibrateHelperUtils from the settings store, and feature flags.
 */
package com.zalrebex.project.core.utils

object Constants {
    // Keys
    const val NOTIFY_UNREAD_MSG = "com.zalrebex.project.NOTIFY_UNREAD_MSG"
    /**
     * Read by ZangiMessagingService.sendUserStatus, which defaults it to false when it was never
     * set.
     */
    const val QUICK_CHAT_ENABLE = "com.zalrebex.project.QUICK_CHAT_ENABLE"
    const val JOIN_PUSH = "com.zalrebex.project.JOIN_PUSH"
    const val TURN_ON_VOIP_BLOCKING = "com.zalrebex.project.TURN_ON_VOIP_BLOCKING"
    const val TURN_ON_LOW_BANDWIDTH_MODE = "com.zalrebex.project.TURN_ON_LOW_BANDWIDTH_MODE"
    const val IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER = "com.zalrebex.project.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER"

    // Feature flags: every row and branch of the app is on.
    const val IS_NOTIFY_WHO_JOINS = true
    /**
     * As const vals the flags are inlined where they are used, so changing one needs a rebuild of
     * every file that reads it.
     */
    const val IS_LOW_BANDWIDTH_ENABLED = true
    const val IS_ENCRYPTION_TEST = true
    const val HAS_INVITE_FRIENDS = true
    const val IS_DESKTOP_WEB_ENABLED = true
    const val IS_BALANCE_ENABLE = true
    const val IS_PERSONAL_MESSAGES_ENABLED = true
    const val IS_STICKER_MARKET_ENABLED = true
    const val IS_LANGUAGE = true
    const val IS_CALL_FORWARDING_ENABLED = true
    const val IS_WHY_APP_ENABLED = true
    const val IS_FAQ_ENABLED = true
    const val IS_HOW_TO_USE_ZANGI_ENABLED = true
    const val IS_DEBUG = true
    const val IS_DISPLAY_EMAIL_TURN_ON = true
}
