/*
 * Serves the bundled web page's files. resolve admits only a name that appears in the assets/web
 * listing, and contentTypeFor picks the response type from the extension.
 */
package com.mellelio.android.server

import com.mellelio.android.App
import io.ktor.http.ContentType

/** 内置网页的其余文件：按文件名在 assets/web 下查找，按扩展名给出 MIME。 */
object WebAssets {
    /** assets/web 下确有此文件时返回其 asset 路径，否则 null。 */
    fun resolve(fileName: String): String? {
        // The listing is read on every call and holds only direct children, so a name containing
        // '/' never matches. A listing that throws gives null.
        val names = runCatching { App.instance.assets.list("web") }.getOrNull() ?: return null
        return if (fileName in names) "web/$fileName" else null
    }

    /**
     * Example: "app.min.JS" yields the extension "js" and JavaScript. A name without '.' yields ""
     * and falls through to octet-stream.
     */
    fun contentTypeFor(path: String): ContentType = when (path.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> ContentType.Text.Html
        "js", "mjs" -> ContentType.Text.JavaScript
        "css" -> ContentType.Text.CSS
        "json" -> ContentType.Application.Json
        "txt" -> ContentType.Text.Plain
        "svg" -> ContentType.Image.SVG
        "png" -> ContentType.Image.PNG
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "gif" -> ContentType.Image.GIF
        "ico" -> ContentType.Image.XIcon
        "webp" -> ContentType("image", "webp")
        else -> ContentType.Application.OctetStream
    }
}
