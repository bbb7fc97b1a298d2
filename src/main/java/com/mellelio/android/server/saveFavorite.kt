/*
 * Handles a save-favorite request. It reads the JSON body and builds one entry. Inside
 * favorites.mutate it either replaces the entry with the same id or prepends a new one, and the
 * reply reports through updated which of the two happened.
 */
package com.mellelio.android.server

import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun io.ktor.server.routing.RoutingContext.saveFavorite(server: ApiServer) {
  val obj = server.safeObj(call)
  // A missing or blank id becomes the current epoch millis, so each such save creates a new entry.
  val id = server.str(obj, "id")?.ifBlank { null } ?: System.currentTimeMillis().toString()
  // Formatted in the device's default time zone and locale.
  val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
  // The flag is set inside the mutate lambda, so it only holds its final value after mutate
  // returns.
  var updated = false
  // Replace an existing favorite with the same id, otherwise prepend and cap the list at 500 entries
  server.favorites.mutate { arr ->
    val idx = arr.indexOfFirst { server.str(it, "id") == id }
    val entry = buildJsonObject {
      put("id", id)
      put("role", server.str(obj, "role") ?: "assistant")
      put("content", server.str(obj, "content") ?: "")
      // Titles are cut to 40 characters; a missing title gets a fixed default.
      put("title", (server.str(obj, "title") ?: "对话").take(40))
      server.str(obj, "conv")?.let { put("conv", it) }
      put("time", now)
    }
    // A replaced entry keeps its place in the list and gets a fresh time; only new entries move to
    // the front.
    if (idx >= 0) {
      arr[idx] = entry
      updated = true
    } else {
      arr.add(0, entry)
      // New entries are prepended, so trimming from the end drops the oldest ones.
      while (arr.size > 500) arr.removeAt(arr.size - 1)
    }
  }
  call.respond(buildJsonObject { put("ok", true); put("updated", updated) })
}
