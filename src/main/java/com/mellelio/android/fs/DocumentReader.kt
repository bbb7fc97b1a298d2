/*
 * Turns a file into text the agent can read, or returns null when the file looks binary.
 * Extensions are checked first, then the opening bytes are scanned for NUL, then the bytes are
 * decoded as UTF-8 with a GB18030 fallback. HTML is passed through WebTools.htmlToText. Errors
 * from opening or reading the file are not caught here.
 */
package com.mellelio.android.fs

import android.content.Context
import com.mellelio.android.agent.Attachments
import com.mellelio.android.agent.WebTools
import java.io.File
import java.io.RandomAccessFile

/** 从文件里取可读文本：纯文本类直接读，HTML 转文本；读不了的（二进制、办公文档等）返回 null。 */
object DocumentReader {
    private val HTML = setOf("html", "htm", "xhtml")
    // 无扩展名或未知扩展名时，看开头有没有 NUL 字节来判断是不是文本
    private val BINARY = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar", "7z", "gz",
        "apk", "mp3", "mp4", "m4a", "wav", "ogg", "flac", "mkv", "avi", "mov", "db", "sqlite", "bin", "so", "jar")
    /** 单个文件最多读这么多字节。 */
    private const val MAX_BYTES = 2_000_000

    fun isImage(name: String): Boolean = Attachments.isImagePath(name)

    fun extract(file: File, ctx: Context): String? {
        val ext = file.extension.lowercase()
        if (!file.isFile || isImage(file.name) || ext in BINARY) return null
        // Only the first MAX_BYTES bytes are read, so a larger file yields a prefix of its text.
        val bytes = RandomAccessFile(file, "r").use { f ->
            ByteArray(minOf(f.length(), MAX_BYTES.toLong()).toInt()).also { f.readFully(it) }
        }
        // A NUL byte in the first 4096 bytes marks the file as binary, even when its extension
        // looked like text.
        if (bytes.take(4096).any { it == 0.toByte() }) return null
        // 不是合法 UTF-8 时按 GB18030 再试（常见的中文 txt/csv）；末尾一个字符可能被截断，不算
        val text = String(bytes, Charsets.UTF_8).let {
            // Example: a UTF-8 file cut at MAX_BYTES in the middle of a character ends in a
            // replacement character. dropLast(1) ignores that character, so the file is still read
            // as UTF-8.
            if ('\uFFFD' in it.dropLast(1)) String(bytes, charset("GB18030")) else it
        }.removePrefix("\uFEFF")
        return if (ext in HTML) WebTools.htmlToText(text) else text
    }

    fun clamp(text: String, max: Int): String = WebTools.clamp(text, max)
}
