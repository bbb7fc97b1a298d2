/*
 * Replies with a JSON object holding a title field that is always empty, whatever the request.
 */
package com.mellelio.android.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun respondWithTitle(ctx: RoutingContext) {
    ctx.call.respond(buildJsonObject { put("title", "") })
}
