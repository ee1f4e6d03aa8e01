package com.zalrebex.project.core.model.registr

/** What a completed registration leaves about its user; isGeneratedPassword is 1 once a password is set. */
data class RegistrationInfo(val userId: String, val isGeneratedPassword: Int)
