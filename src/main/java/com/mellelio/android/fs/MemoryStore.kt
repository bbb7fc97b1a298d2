/*
 * Keeps a list of text entries in one Markdown file, with companion helpers that parse and render
 * it. Append, remove and mutate read the file through rawOrNull and stop without writing when that
 * read fails, so an unreadable file is never overwritten with a partial list. Writes render a
 * header plus "- " lines into a .tmp file beside the target, then rename it over the target. Write
 * failures are stored in lastError instead of thrown. An entry may carry a tag after its date,
 * which splitTag separates and bucketOf maps to a Bucket.
 */
package com.mellelio.android.fs

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 长期记忆——落盘到私有目录的单个 Markdown 文件（默认 memory.md）。
 *
 * 人类可读的文本文件，不是数据库。每条以 `- ` 开头；新追加的条目带 `[YYYY-MM-DD]` 日期前缀，
 * 之后可选一个 `[类型]` 标签，由 [bucketOf] 分桶。
 *
 * 所有公开访问都是同步的（@Synchronized）。
 */
class MemoryStore(dir: File, fileName: String = "memory.md") {
    val file = File(dir, fileName)

    // IO 故障不向上抛出：读视为空（改写前读失败则不写）、写失败只记录。最后一次失败的读/写消息存在这里，
    // 调用方可以据此给出可见的提示。
    @Volatile
    var lastError: String? = null
        private set

    /**
     * 开发者编辑器的过滤维度。按 `[类型]` 标签分桶，无可识别标签的条目由 NOTE 兜底。
     */
    enum class Bucket { HABIT, PROFESSION, APP, NOTE }

    // 原始文件，trim 后；不存在或读失败 → ""。
    @Synchronized
    fun raw(): String = rawOrNull() ?: ""

    // 同 raw()，但读失败 → null：整体改写前用它，读不到旧内容时不写，免得丢掉已存的条目。
    @Synchronized
    fun rawOrNull(): String? = try {
        if (file.isFile) file.readText().trim() else ""
    } catch (t: Throwable) {
        // Returning null rather than "" lets callers tell a read failure apart from a missing or
        // empty file.
        lastError = "${t.javaClass.simpleName}: ${t.message}"; null
    }

    // 条目列表，标记前缀 `- ` 已剥除。
    // 文件不存在 / 空 → []。
    @Synchronized
    fun entries(): List<String> = parseEntries(raw())

    // 追加一条并返回新列表（换行拼接）。带上 `[YYYY-MM-DD] ` 时间戳，其余均为 body 自由文本。
    // 不做去重。空文本或读失败 → 不写，返回提示。
    @Synchronized
    fun append(text: String): String {
        val body = text.trim()
        if (body.isEmpty()) return "内容不能为空。"
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // parseEntries strips "- " from the old lines, and only the new line carries the marker.
        // render adds the marker back only where it is missing, so every line ends up with exactly
        // one.
        val list = parseEntries(rawOrNull() ?: return "ERROR: 读取记忆失败：$lastError") + "- [$day] $body"
        write(list)
        // The returned text joins the in-memory list, so the new entry shows its "- " marker while
        // the older ones do not.
        return list.joinToString("\n")
    }

    // 删除所有子串匹配给定关键字的条目（大小写不敏感）。返回删除数；读失败 → 0，不写。
    @Synchronized
    fun remove(keyword: String): Int {
        val key = keyword.trim().lowercase()
        if (key.isEmpty()) return 0
        val list = parseEntries(rawOrNull() ?: return 0)
        // Both sides are lowercased, so the keyword "Tea" removes "likes tea". A key that matches
        // nothing still rewrites the same entries.
        val keep = list.filterNot { it.lowercase().contains(key) }
        write(keep)
        // Every matching entry counts, including duplicates.
        return list.size - keep.size
    }

    // 用给定的条目列表整体替换文件内容。
    @Synchronized
    fun replaceAll(newEntries: List<String>) = write(newEntries)

    // 读出条目，交给 block 原地修改，再整体写回；读失败时不改不写。
    @Synchronized
    fun mutate(block: (MutableList<String>) -> Unit) {
        val list = parseEntries(rawOrNull() ?: return).toMutableList()
        block(list)
        write(list)
    }

    // 先写入临时文件再重命名；重命名失败时把临时文件内容直接写回原文件。
    // 失败不抛出，只记录 lastError 并打日志。
    @Synchronized
    private fun write(lines: List<String>) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(render(lines))
            // renameTo reports failure by returning false, not by throwing, so the fallback copies
            // the rendered text directly into the target.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText()); tmp.delete()
            }
        } catch (t: Throwable) {
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            Log.w(TAG, "memory write failed", t)
        }
    }

    companion object {
        const val HEADER = "# Memory（MelleLio 长期记忆）"
        private const val TAG = "MemoryStore"

        // 标题 + 空行 + 各条目（缺 `- ` 的补上）+ 结尾空行。
        fun render(entries: List<String>): String =
            (listOf(HEADER, "") + entries.map { if (it.startsWith("- ")) it else "- $it" } + listOf(""))
                .joinToString("\n")

        // 只取以 `- ` 开头的行，剥除标记并去掉空条目。
        internal fun parseEntries(raw: String): List<String> =
            raw.split("\n")
                .map { it.trim() }
                .filter { it.startsWith("- ") }
                .map { it.removePrefix("- ").trim() }
                .filter { it.isNotEmpty() }

        // 拆出可选的类型标签：`[YYYY-MM-DD] [标签] body` → (标签, "[YYYY-MM-DD] body")。
        // 无标签，或标签本身是日期 → (null, 原条目)。
        internal fun splitTag(entry: String): Pair<String?, String> {
            // The date and the spaces after it are kept so they can be put back in front of the
            // body once the tag is removed.
            val date = Regex("""^\[(\d{4}-\d{1,2}-\d{1,2})]\s*""").find(entry)?.value ?: ""
            val rest = entry.removePrefix(date)
            // A tag is 1 to 12 characters without "]". For example, "[day] [职业] teacher" gives
            // ("职业", "[day] teacher"), while a longer bracket leaves the entry untagged.
            val match = Regex("""^\[([^\]]{1,12})]\s*(.*)$""").find(rest) ?: return null to entry
            val tag = match.groupValues[1]
            // A second bracket shaped like a date is treated as text, not as a tag.
            if (Regex("""^\d{4}-\d{1,2}-\d{1,2}$""").matches(tag)) return null to entry
            return tag to "$date${match.groupValues[2]}"
        }

        /**
         * Tags are matched exactly, case included, except for the two spellings of App. Any other
         * tag, or no tag, falls into NOTE.
         */
        internal fun bucketOf(entry: String): Bucket = when (splitTag(entry).first) {
            "习惯", "偏好" -> Bucket.HABIT
            "职业" -> Bucket.PROFESSION
            "应用", "软件", "App", "app" -> Bucket.APP
            else -> Bucket.NOTE
        }

        internal fun bodyOf(entry: String): String = splitTag(entry).second
    }
}
