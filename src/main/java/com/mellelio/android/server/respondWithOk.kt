/*
 * Sends a fixed success acknowledgment for routes that have no other data to put in the reply.
 */
package com.mellelio.android.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Returns {"ok": true}. */
suspend fun respondWithOk(ctx: RoutingContext) {
    ctx.call.respond(buildJsonObject { put("ok", true) })
}
