/*
 * Replies to the current Ktor request with a one-field JSON object, {"ok": false}, built with
 * kotlinx.serialization.
 */
package com.mellelio.android.server

import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Suppress("UNUSED")
private suspend fun io.ktor.server.routing.RoutingContext.apiServerRoutes48() {
  call.respond(buildJsonObject { put("ok", false) })
}
