/*
 * Keeps dialogue records as a list of JSON objects mirrored in history.json. The file is read once
 * at construction, and every change made under lock is followed by persist, which rewrites the
 * whole array. Records sit newest first, so index 0 is the latest and the tail is the oldest.
 * Saving with a known id overwrites that record in place, while a new record goes to the front and
 * the tail is trimmed to MAX.
 */
package com.mellelio.android.server

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Persists dialogue records in history.json: newest-first, capped at 200,
 * a save with an existing id replaces that record in place. `messages` is
 * stored as passed in.
 */
class HistoryStore(dir: File) {
    private val file = File(dir, "history.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val records = mutableListOf<JsonObject>()

    init {
        load()
    }

    /**
     * Any read or parse failure is logged and leaves the list empty, including a top-level value
     * that is not an array, since the cast throws before anything is added. Array elements that
     * are not objects are skipped.
     */
    @Synchronized
    private fun load() {
        records.clear()
        if (!file.isFile) return
        runCatching {
            val parsed = json.parseToJsonElement(file.readText())
            (parsed as JsonArray).forEach { elem ->
                if (elem is JsonObject) records.add(elem)
            }
        }.onFailure { t -> Log.w(TAG, "history unreadable, starting empty", t) }
    }

    @Synchronized
    private fun persist() {
        // Writes a sibling .tmp file and renames it over the target. If the rename fails, the text
        // is copied into the target and the temp file is deleted. Errors are only logged, so the
        // in-memory list keeps the change even when the file does not.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(JsonArray.serializer(), JsonArray(records.toList())))
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { t -> Log.w(TAG, "history write failed", t) }
    }

    /**
     * Returns a copy, so callers can iterate it without holding lock while other threads change
     * records.
     */
    fun all(): List<JsonObject> = synchronized(lock) { records.toList() }

    /**
     * 按 id 写入对话记录：id 已存在则原位覆盖，否则置顶新建（超出上限删最旧）。
     * 返回是否覆盖了已有记录（true=覆盖，false=新建）。
     */
    fun add(id: Long?, title: String, messages: JsonElement): Boolean {
        // The timestamp is formatted before taking lock, so the time stored is the moment of the
        // call, not the moment the lock was acquired.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        synchronized(lock) {
            if (id != null) {
                // Matches on string content, so a stored numeric id of 42 read back from the file
                // matches an id argument of 42.
                val idx = records.indexOfFirst { it["id"]?.jsonPrimitive?.contentOrNull == id.toString() }
                if (idx >= 0) {
                    records[idx] = record(id, title, time, messages)
                    persist(); return true
                }
            }
            // Without an id, the current epoch milliseconds become the new record's id.
            val newId = id ?: System.currentTimeMillis()
            records.add(0, record(newId, title, time, messages))
            // At 200 records, a new one makes 201, and the last, oldest record is dropped.
            while (records.size > MAX) records.removeAt(records.size - 1)
            persist(); return false
        }
    }

    /**
     * Delete history records by id keys. Atomic against concurrent [add]
     * via [lock].
     */
    fun deleteByIds(ids: Set<String>) {
        if (ids.isEmpty()) return
        synchronized(lock) {
            // Ids are compared as strings, so a record whose id is missing or null is never
            // removed.
            records.removeAll { it["id"]?.jsonPrimitive?.contentOrNull in ids }
            persist()
        }
    }

    /** Clear all history records. */
    fun clear() {
        synchronized(lock) {
            records.clear()
            persist()
        }
    }

    private fun record(id: Long, title: String, time: String, messages: JsonElement): JsonObject =
        buildJsonObject {
            put("id", JsonPrimitive(id))
            put("title", JsonPrimitive(title))
            put("time", JsonPrimitive(time))
            put("messages", messages)
            // Every record written here carries the same engine value, whatever the caller passes.
            put("engine", JsonPrimitive("agent"))
        }

    private companion object {
        private const val TAG = "HistoryStore"
        private const val MAX = 200
    }
}
