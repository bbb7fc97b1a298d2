package com.mellelio.android.server

import android.content.Context
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.fs.MemoryStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Among its helpers: choosing a free upload file name, listing masked AI keys,
// reporting when memory was last written, and pulling memory entries or JSON
// out of model replies.
class ApiServer(
        private val appContext: Context,
        private val memory: MemoryStore,
        private val agent: AgentRuntime,
) {

    private val uploadDir = File(appContext.filesDir, "uploads").also { it.mkdirs() }
    private val jsonFmt = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun uniqueDest(name: String): File {
        // Keeps only the last path segment for both '/' and '\' separators, so "a/b\c.txt" becomes
        // "c.txt".
        val fileName = name.substringAfterLast('/').substringAfterLast('\\')
        require(fileName.isNotEmpty() && fileName != "." && fileName != "..") {
            "Invalid file name"
        }
        val base = fileName.substringBeforeLast('.', fileName)
        // A leading-dot name like ".env" gets an empty base, so its first alternative is "_1.env".
        val ext = if (fileName.contains('.')) "." + fileName.substringAfterLast('.') else ""
        var f = File(uploadDir, fileName)
        var i = 1
        // Numbers from 1 until an unused name is found: "photo.jpg" becomes "photo_1.jpg", then
        // "photo_2.jpg".
        while (f.exists()) { f = File(uploadDir, "${base}_$i$ext"); i++ }
        // The resolved file must sit directly in uploadDir; any other name is rejected.
        require(f.canonicalFile.parentFile == uploadDir.canonicalFile) { "Invalid file name" }
        return f
    }

    private fun aimKeys(): JsonArray =
            buildJsonArray {
                val k = agent.apiKey
                if (k.isNotBlank()) {
                    add(
                            buildJsonObject {
                                put("provider", agent.providerLabel)
                                put(
                                        "masked",
                                        if (k.length > 10) "${k.take(4)}…${k.takeLast(4)}"
                                        else "••••"
                                )
                            }
                    )
                }
            }

    private fun memoryUpdatedAt(): String =
            runCatching {
                        if (memory.file.isFile)
                                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                        .format(Date(memory.file.lastModified()))
                        else ""
                    }
                    .getOrDefault("")

    internal fun parseMemoryEntries(reply: String): List<String> {
        // Only the first fenced block is used; with no fence, the whole reply is parsed.
        val jsonText =
                Regex("```(?:json|markdown|md)?\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)
                        .find(reply)
                        ?.groupValues
                        ?.get(1)
                        ?.trim()
                        ?: reply
        runCatching {
            val entries =
                    jsonFmt
                            .parseToJsonElement(jsonText)
                            .jsonArray
                            .mapNotNull { it.jsonPrimitive.contentOrNull?.trim() }
                            .filter { it.isNotEmpty() }
            // An empty array also falls through to line parsing.
            if (entries.isNotEmpty()) return entries
        }
        // Not a usable JSON array: take bullet lines, else plain non-heading lines.
        val bullets =
                jsonText
                        .split("\n")
                        .map { it.trim() }
                        .filter { it.startsWith("- ") || it.startsWith("* ") }
                        .map { it.drop(2).trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("#") }
        if (bullets.isNotEmpty()) return bullets
        return jsonText
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("{") }
                .take(100)
    }

    private fun extractJson(s: String): String {
        val fenced = Regex("```(?:json)?\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1)?.trim()
        val body = fenced ?: s
        val a = body.indexOf('{')
        val b = body.lastIndexOf('}')
        // Slices from the first '{' to the last '}': "Sure: {"a":1} ok" gives {"a":1}. Without a
        // brace pair, the body is returned unchanged.
        return if (a >= 0 && b > a) body.substring(a, b + 1) else body
    }

}
