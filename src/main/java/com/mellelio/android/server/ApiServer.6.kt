package com.mellelio.android.server

import android.content.Context
import android.util.Log
import com.mellelio.android.device.DeviceInfo
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.core.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Helpers that load a bundled asset for a response and that read a request
// body as text or as a JSON object, falling back to safe defaults on failure,
// plus a helper that reads a string value out of a JSON object.
class ApiServer private constructor(
  private val ctx: Context,
  private val info: DeviceInfo,
  private val jsonFmt: Json,
) {

  private suspend fun ApplicationCall.serveAsset(path: String, type: ContentType) {
    runCatching {
      val bytes = ctx.assets.open(path).use { it.readBytes() }
      respondBytes(bytes, type)
    }.onFailure { e ->
      Log.w("ApiServer", "asset missing: $path", e)
      // Any failure opening or sending the asset becomes a 404 with a plain-text body.
      response.status(HttpStatusCode.NotFound)
      respond("missing asset: $path")
    }
  }

  private suspend fun ApplicationCall.safeText(): String =
    runCatching {
      // A missing charset reads as UTF-8. A malformed Content-Type throws, and runCatching turns
      // that into the empty-string result like any other read failure.
      val charset = try { request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${request.headers["Content-Type"]}", e) }
      receive<ByteReadChannel>().readBuffer().readText(charset)
    }.getOrElse { "" }

  suspend fun ApplicationCall.safeObj(): JsonObject =
    runCatching {
      val charset = try { request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${request.headers["Content-Type"]}", e) }
      val text = receive<ByteReadChannel>().readBuffer().readText(charset)
      // A body that parses but is not an object, such as an array or number, throws here and also
      // yields the empty object.
      jsonFmt.parseToJsonElement(text).jsonObject
    }.getOrElse { JsonObject(emptyMap()) }

  /**
   * A missing key gives null, and so does a nested object or array, because it throws in
   * jsonPrimitive. A JSON null gives the text "null".
   */
  fun JsonObject.str(key: String): String? = runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()
}
