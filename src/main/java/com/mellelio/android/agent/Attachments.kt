/*
 * Finds absolute paths written inside full-width parentheses in message text, keeps the ones the
 * exists check accepts, and classifies them by extension. pathsIn removes duplicates in first-seen
 * order, imagePathsIn keeps image extensions only, and mimeOf maps the same extensions to MIME
 * types, returning null for anything else. For example, "see （/sdcard/a.PNG）" yields
 * /sdcard/a.PNG, an image with MIME type image/png.
 */
package com.mellelio.android.agent

import java.io.File
import java.util.Locale

/**
 * 从用户消息文本里提取附件绝对路径，并识别图片用于多模态附图。
 */
object Attachments {
    /** 形如 `（/不含换行与右括号的绝对路径）`，仅匹配全角括号且不跨行。 */
    private val PATH_IN_PARENS = Regex("（(/[^）\n]+)）")
    /**
     * Matched with endsWith against the lowercased path, so a.JPEG counts as an image.
     */
    private val IMAGE_EXTS = listOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp", ".heic", ".heif")

    /** 扩展名判定是否图片（大小写不敏感）。 */
    fun isImagePath(path: String): Boolean =
        IMAGE_EXTS.any { path.lowercase().endsWith(it) }

    /** 文本中所有真实存在文件的绝对路径，去重、保持出现顺序。 */
    fun pathsIn(text: String, exists: (String) -> Boolean = { File(it).isFile }): List<String> =
        PATH_IN_PARENS.findAll(text)
            .map { it.groupValues[1] }
            .filter(exists)
            .distinct()
            .toList()

    /** 仅图片路径。 */
    fun imagePathsIn(text: String, exists: (String) -> Boolean = { File(it).isFile }): List<String> =
        pathsIn(text, exists).filter(::isImagePath)

    /** 由文件名猜常见图片 MIME，未知回退 null。 */
    fun mimeOf(name: String): String? = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        else -> null
    }
}
