/*
 * Answers a request with a JSON object whose apps list is always empty, whatever the request
 * holds.
 */
package com.mellelio.android.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

suspend fun respondWithApps(ctx: RoutingContext) {
    ctx.call.respond(buildJsonObject { put("apps", buildJsonArray { }) })
}
