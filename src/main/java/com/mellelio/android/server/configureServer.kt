/*
 * Sets up a Ktor application with permissive CORS and JSON content negotiation, then mounts the
 * routes that ApiServer defines.
 */
package com.mellelio.android.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.routing
import io.ktor.serialization.kotlinx.json.json

fun Application.configureServer(server: ApiServer) {
    install(CORS) {
        // Any origin, any request header and non-simple content types such as JSON bodies pass the
        // CORS check.
        anyHost()
        allowHeaders { true }
        allowNonSimpleContentTypes = true
    }
    install(ContentNegotiation) { json() }
    routing { with(server) { routes() } }
}
