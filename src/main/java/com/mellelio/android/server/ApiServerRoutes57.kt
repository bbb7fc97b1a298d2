/*
 * Answers the request with a JSON object whose only field, "items", holds an array.
 */
package com.mellelio.android.server

import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

@Suppress("UNUSED")
private suspend fun io.ktor.server.routing.RoutingContext.apiServerRoutes57() {
  call.respond(buildJsonObject {
    // An empty builder block yields [], so the reply is {"items": []}.
    put("items", buildJsonArray { })
  })
}
