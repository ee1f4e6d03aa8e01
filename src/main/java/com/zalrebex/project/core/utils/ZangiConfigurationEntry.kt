package com.zalrebex.project.core.utils

/** Configuration keys. */
object ZangiConfigurationEntry {
    /** The push service's registration id (the device's push token). */
    const val PROPERTY_REG_ID = "PROPERTY_REG_ID.com.beint.zangi.core.c.b"
}
