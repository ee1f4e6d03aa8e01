/*
 * Receives the service whose row was tapped in the services list.
 */
package com.zalrebex.project.screens.settings.more.settings

interface ServiceItemOnClick {
    fun itemOnClick(serviceObject: ServiceObject?)
}
