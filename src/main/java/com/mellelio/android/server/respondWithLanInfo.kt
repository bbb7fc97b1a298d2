/*
 * Describes this device for LAN discovery as JSON: its id, name, platform, HTTP port and whether a
 * password is needed.
 */
package com.mellelio.android.server

import com.mellelio.android.device.LanDiscovery
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun respondWithLanInfo(ctx: RoutingContext, server: ApiServer) {
    // A missing, null or blank lan_password makes requires_password false, and only that flag is
    // sent, never the password.
    val pw = server.prefs.getString("lan_password", "") ?: ""
    ctx.call.respond(buildJsonObject {
        put("id", LanDiscovery.selfIdValue())
        put("name", LanDiscovery.selfName(server.ctx))
        put("platform", "android")
        put("port", LanDiscovery.HTTP_PORT)
        put("requires_password", pw.isNotBlank())
    })
}
