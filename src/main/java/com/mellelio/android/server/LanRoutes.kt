/*
 * Accepts short text messages from other devices on the local network over Ktor, with JSON
 * responses. POST requests are checked in order: a password is configured, the supplied password
 * matches it, and the text is non-empty. Only then is each message numbered from the shared
 * server.lanSeq counter, appended to the shared server.lanInbox, and announced through a device
 * notification.
 */
package com.mellelio.android.server

import com.mellelio.android.device.StatusNotifier
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 局域网消息接口，用共享密码保护；未设密码时一律返回 403。
 *
 *   GET  /lan/info
 *   POST /lan/message {password, text, from?}  收一条局域网消息
 */
internal fun Application.lanRoutes(server: ApiServer) {
    install(ContentNegotiation) { json() }
    routing {
        get("/lan/info") { respondWithLanInfo(this, server) }

        post("/lan/message") {
            val body = server.safeObj(call)
            val pwd = server.prefs.getString("lan_password", "").orEmpty()
            // This runs before the password comparison, so a blank stored password can never be
            // matched by an empty password field.
            if (pwd.isBlank()) {
                call.respond(HttpStatusCode.Forbidden, "未设置局域网密码")
                return@post
            }
            if (server.str(body, "password") != pwd) {
                call.respond(HttpStatusCode.Unauthorized, "密码不对")
                return@post
            }
            // Trimming first means text made only of whitespace is rejected as empty.
            val text = server.str(body, "text").orEmpty().trim()
            if (text.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, "空消息")
                return@post
            }
            // A missing or blank sender falls back to the fixed label.
            val from = server.str(body, "from").orEmpty().ifBlank { "局域网" }
            val entry = buildJsonObject {
                // Each accepted message takes the next counter value, so seq rises in arrival
                // order.
                put("seq", server.lanSeq.incrementAndGet())
                put("from", from)
                put("text", text)
            }
            server.lanInbox += entry
            // 收件箱最多保留 200 条，超出的从最早的开始丢弃
            synchronized(server.lanInbox) { while (server.lanInbox.size > 200) server.lanInbox.removeAt(0) }
            // The notification is raised only after the message is queued.
            StatusNotifier.incoming(server.ctx, from, text)
            call.respond(buildJsonObject { put("ok", true) })
        }
    }
}
