package com.zalrebex.project.core.model.http

import java.io.Serializable

/** The server's answer to a call: whether it was handled, its result message and its payload. */
class ServiceResult<T>(val isOk: Boolean = false, val message: String? = null, val body: T? = null) : Serializable
