/*
 * Ends the current request with status 204 No Content and sends no response body.
 */
package com.mellelio.android.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

@Suppress("UNUSED")
private suspend fun io.ktor.server.routing.RoutingContext.apiServerRoutes5() {
  call.respond(HttpStatusCode.NoContent)
}
