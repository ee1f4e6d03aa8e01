package com.zalrebex.project

import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.stubs.ReplacementServer
import org.junit.rules.ExternalResource

/** Runs the replacement server on a free port of this machine and points the app at it. */
class ReplacementServerRule : ExternalResource() {
    lateinit var server: ReplacementServer

    override fun before() {
        server = ReplacementServer(0).start()
        ZangiConfigurationService.getInstance().putString(ZangiHTTPServices.SERVER_KEY, server.url(), true)
    }

    override fun after() = server.stop()
}
