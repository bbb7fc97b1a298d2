/*
 * Helpers that run the app's routes in tests. withApi and withModule mount the routes in Ktor's
 * in-memory test application. withServer puts them on a real loopback CIO server, and http sends
 * plain requests to such a server.
 */
package com.mellelio.android

import com.mellelio.android.server.configureServer
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking

/** The app's own routes (configureServer on App's ApiServer), mounted without a port. */
fun withApi(block: suspend ApplicationTestBuilder.() -> Unit) = withModule({ configureServer(App.instance.server) }, block)

fun withModule(module: Application.() -> Unit, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application(module)
    block()
}

/** The same routes on a real CIO server on a free port: a chat stream is only written whole there. */
fun <T> withServer(block: (base: String) -> T): T {
    // Port 0 lets the OS pick a free port; resolvedConnectors reports the port actually bound.
    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") { configureServer(App.instance.server) }.start()
    try {
        return block("http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port })
    } finally {
        // This runs even if block throws, with a 100 ms grace period and a 500 ms hard timeout.
        server.stop(100, 500)
    }
}

fun http(url: String, body: String? = null): String {
    val c = URL(url).openConnection() as HttpURLConnection
    // A body turns the request into a JSON POST; without one it stays a GET.
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection throws from inputStream on 4xx and 5xx responses. Those bodies are
    // therefore read from errorStream and returned like any other.
    return (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
}
