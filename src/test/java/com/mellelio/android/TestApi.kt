package com.mellelio.android

import com.mellelio.android.server.configureServer
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication

/** The app's own routes (configureServer on App's ApiServer), mounted without a port. */
fun withApi(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application { configureServer(App.instance.server) }
    block()
}
