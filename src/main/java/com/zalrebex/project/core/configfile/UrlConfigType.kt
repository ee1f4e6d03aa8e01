/*
 * Names the values a URL configuration entry can refer to.
 */
package com.zalrebex.project.core.configfile

enum class UrlConfigType {
    SERVER,
    APPLICATION_LINK,
    ENGINE_VERSION,
    DEVELOPER_EMAIL
}
