package com.zalrebex.project.core.model.http

/** The user's account balance, as the server answers it. */
class ZangiUserBalance(val balance: Double = 0.0, val currencyCode: String? = null)
