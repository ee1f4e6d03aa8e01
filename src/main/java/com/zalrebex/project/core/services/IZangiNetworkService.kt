package com.zalrebex.project.core.services

interface IZangiNetworkService {
    val isOnline: Boolean
}
