package com.zalrebex.project.core.model

/** A user's profile as the server keeps it: number (key), name, picture (its file key on the server) and picture state. */
class ZangiProfile(val key: String? = null, val firstName: String? = null, val lastName: String? = null,
                   val img: String? = null, val state: Int = 0)
