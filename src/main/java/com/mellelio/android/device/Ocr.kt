/*
 * Runs on-device text recognition on bitmaps with the ML Kit Chinese recognizer and turns the
 * result into screen positions. `read` bridges the recognizer's Task into a coroutine through the
 * private `await`, then flattens every recognized line into a `Hit`. `find` calls `read` and picks
 * one hit for a target string. Failures are never thrown to callers; they are kept in `lastError`.
 */
package com.mellelio.android.device

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 本机 OCR(ML Kit)。 */
class Ocr {

    private val recognizer =
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    /**
     * 最近一次 read 的错误(null 表示成功)。
     */
    @Volatile var lastError: String? = null
        private set

    /** 整张图里识别所有文字行，按 y 从上到下排序 */
    suspend fun read(bmp: Bitmap, minConfidence: Float = 0.3f): List<Hit> {
        val image = InputImage.fromBitmap(bmp, 0)
        val r = try {
            recognizer.process(image).await()
        } catch (t: Throwable) {
            // On failure, the exception's class name and message are kept here and an empty list
            // is returned, so only `lastError` tells a failure apart from an image with no text.
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            return emptyList()
        }
        lastError = null
        // Each line becomes a Hit at its box centre. Lines without a box or with blank text are
        // dropped, and the rest are ordered top to bottom by centre y.
        return r.textBlocks.flatMap { b ->
            b.lines.mapNotNull { ln ->
                val box = ln.boundingBox ?: return@mapNotNull null
                Hit(ln.text, box.centerX(), box.centerY(), box)
            }
        }.filter { it.text.isNotBlank() }.sortedBy { it.y }
    }

    /** 在图里找包含 needle 的一行，返回它的点击点。找不到返回 null。 */
    suspend fun find(bmp: Bitmap, needle: String): Hit? {
        val hits = read(bmp)
        val q = needle.trim()
        // A blank needle matches nothing, so null is returned before any search.
        if (q.isEmpty()) return null
        // Tries an exact match first, then a case-insensitive substring match.
        hits.firstOrNull { it.text == q }?.let { return it }
        hits.firstOrNull { it.text.contains(q, ignoreCase = true) }?.let { return it }
        // needle 是整句时，按空白和标点拆分取最长子串再找一次
        val sub = q.split(Regex("[\\s，。,.!！?？:：]")).filter { it.length >= 2 }
            .maxByOrNull { it.length } ?: return null
        // For example, "设置页面，点击保存" splits into two four-character pieces; `maxByOrNull` keeps the
        // first, "设置页面". Pieces shorter than 2 characters are ignored.
        return hits.firstOrNull { it.text.contains(sub, ignoreCase = true) }
    }

    data class Hit(val text: String, val x: Int, val y: Int, val box: Rect, val confidence: Float = 1f)

    /**
     * Success resumes with the result, failure resumes by throwing, and cancellation cancels the
     * waiting coroutine.
     */
    private suspend fun <T> com.google.android.gms.tasks.Task<T>.await(): T =
        suspendCancellableCoroutine { cont ->
            addOnSuccessListener { cont.resume(it) }
            addOnFailureListener { cont.resumeWithException(it) }
            addOnCanceledListener { cont.cancel() }
        }
}
