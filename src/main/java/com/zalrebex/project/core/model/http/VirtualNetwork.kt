package com.zalrebex.project.core.model.http

/** A virtual network the server puts the user in (the More tab shows none yet). */
class VirtualNetwork
