package com.mellelio.android.server

import android.util.Log
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Generic "a JSON array of objects on disk" store: the list is loaded once
 * at construction and the whole file is rewritten on every change.
 */
class JsonListStore(dir: File, private val fileName: String) {
    private val file = File(dir, fileName)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val items = mutableListOf<JsonObject>()

    init {
        load()
    }

    @Synchronized
    private fun load() {
        items.clear()
        if (!file.isFile) return
        // A missing file, unparsable text or a top-level value that is not an array all leave the
        // list empty.
        runCatching {
            val parsed = json.parseToJsonElement(file.readText())
            (parsed as JsonArray).forEach { elem ->
                if (elem is JsonObject) items.add(elem)
            }
        }.onFailure { t -> Log.w(TAG, "$fileName unreadable, starting empty", t) }
    }

    @Synchronized
    private fun persist() {
        runCatching {
            file.parentFile?.mkdirs()
            // The temp file sits next to the target so the rename stays within one directory.
            val tmp = File(file.parentFile, "${fileName}.tmp")
            tmp.writeText(json.encodeToString(JsonArray.serializer(), JsonArray(items.toList())))
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { t -> Log.w(TAG, "$fileName write failed", t) }
    }

    /**
     * This returns a copy, so callers can iterate it while other threads change the store.
     */
    fun all(): List<JsonObject> = synchronized(lock) { items.toList() }

    fun replaceAll(next: List<JsonObject>) {
        // The elements are copied in, so later changes to next do not reach the store.
        synchronized(lock) { items.clear(); items.addAll(next); persist() }
    }

    /**
     * Mutate the in-memory list via [block], then persist. If [block]
     * throws, [persist] is not reached and the throw propagates.
     */
    fun mutate(block: (MutableList<JsonObject>) -> Unit) {
        // block runs under the lock. Edits it makes before throwing stay in memory and are written
        // by the next successful persist.
        synchronized(lock) { block(items); persist() }
    }

    fun size(): Int = synchronized(lock) { items.size }

    private companion object {
        private const val TAG = "JsonListStore"
    }
}
