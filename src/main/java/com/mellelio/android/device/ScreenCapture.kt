/*
 * Keeps one MediaProjection session alive after a single consent and mirrors the screen into a
 * VirtualDisplay backed by an ImageReader, caching only the newest frame as an ARGB array. Callers
 * pass the consent result to start(), then call grabBlocking, grabFreshBlocking or grab; the first
 * grab builds the display lazily through ensureDisplay. Frames arrive on a background
 * HandlerThread in onFrame, which converts them with ScreenPixels and publishes pixels, size and a
 * sequence number under frameLock, while grab calls poll that state from the caller's thread.
 * Failures leave a code or message in lastError, stop() releases everything and clears the cache,
 * and the remaining helpers encode a grabbed Bitmap as JPEG, PNG or Base64.
 */
package com.mellelio.android.device

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One log tag shared by ScreenCapture code in this file.
 */
private const val TAG = "ScreenCapture"

/** ScreenCapture：持久 MediaProjection 会话，缓存最新帧；拿不到帧时返回 null 并记录错误码。 */
class ScreenCapture(private val ctx: Context) {

    // 持久 MediaProjection 会话：consent dialog 一次，之后只抓"最新帧"，永不额外弹窗。
    private var projection: MediaProjection? = null
    /**
     * display and reader are set only by ensureDisplay and are cleared together by stop or by a
     * failed setup.
     */
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    /**
     * Written on the capture thread by onFrame and read by grab callers, so every access goes
     * through frameLock.
     */
    private var latestArgb: IntArray? = null
    private var latestW = 0
    private var latestH = 0
    /**
     * Counts frames whose sampled pixels are not all one color; stop resets it to 0.
     */
    private var acceptedFrames = 0L
    // 每帧单调序号：grabBlocking 借此等待"抓取发起之后"才出现的新帧。
    private var frameSeq = 0L
    private val frameLock = Any()
    /**
     * Volatile because it is written on the capture thread, the main thread and the caller's
     * thread; success paths reset it to null.
     */
    @Volatile var lastError: String? = null
        private set

    /**
     * True from a successful start until stop, including the stop triggered by the projection's
     * onStop callback.
     */
    val isProjecting: Boolean get() = projection != null

    companion object {
        const val ERROR_NO_CONSENT = "NO_CONSENT_DATA"
        const val ERROR_NOT_PROJECTING = "NOT_PROJECTING"
        const val ERROR_NO_FRAME = "NO_FRAME_YET"
        private val mainHandler = Handler(Looper.getMainLooper())
        /** 区分"系统屏幕录制授权没给"和普通识别失败。 */
        fun isPermissionProblem(err: String?): Boolean =
            err == ERROR_NO_CONSENT || err == ERROR_NOT_PROJECTING
    }

    /** 系统屏幕录制授权弹窗的 Intent。 */
    fun consentIntent(): Intent =
        (ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()

    /** 用 consentIntent() 授权结果里的 resultCode/data 调用 */
    fun start(resultCode: Int, data: Intent?) {
        // Stopping first means a repeated start never keeps the previous session's display, reader
        // or thread.
        stop()
        // A null data means consent was not delivered; because stop already ran, no session is
        // left behind.
        if (data == null) { lastError = ERROR_NO_CONSENT; return }
        val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // An exception from getMediaProjection becomes a message in lastError and start returns
        // without a session.
        val p = runCatching { mpm.getMediaProjection(resultCode, data) }
            .onFailure { lastError = "getMediaProjection failed: ${it.message}"; Log.e(TAG, "getMediaProjection failed", it) }
            .getOrNull() ?: return
        projection = p; lastError = null
        // 用户或系统停掉录屏时释放会话资源。
        // Only while p is current: the stop that a later start posts for p must not end the new session.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { Log.i(TAG, "MediaProjection stopped by system/user"); if (projection === p) stop() }
        }, mainHandler)
        // ensureDisplay reuses this thread for the ImageReader listener and the VirtualDisplay
        // callbacks.
        thread = HandlerThread("screen-capture").apply { start() }
        Log.i(TAG, "media projection started")
    }

    /**
     * Every release is null-checked or wrapped in runCatching, so a second call does nothing
     * harmful.
     */
    fun stop() {
        // Each release is wrapped separately so one throwing call does not skip the ones after it.
        runCatching { display?.release() }
        runCatching { reader?.close() }
        runCatching { projection?.stop() }
        display = null; reader = null; projection = null
        thread?.quitSafely(); thread = null
        // Cleared under the lock so a concurrent grab sees either a whole old frame or none;
        // frameSeq restarts at 0.
        synchronized(frameLock) { latestArgb = null; latestW = 0; latestH = 0; frameSeq = 0; acceptedFrames = 0 }
    }

    /** 真实像素尺寸+密度：R 及以上取当前窗口边界，否则用 getRealMetrics。 */
    @Suppress("DEPRECATION")
    private fun realMetrics(): Triple<Int, Int, Int> {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val density = ctx.resources.displayMetrics.densityDpi
        // On R and above the window bounds are used; zero bounds or an exception fall through to
        // getRealMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val b = wm.currentWindowMetrics.bounds
                // This return leaves realMetrics itself, because runCatching is inline.
                if (b.width() > 0 && b.height() > 0) return Triple(b.width(), b.height(), density)
            }
        }
        val dm = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(dm)
        return Triple(dm.widthPixels, dm.heightPixels, dm.densityDpi)
    }

    /** 建立 VirtualDisplay + ImageReader，把每一帧(Image)转成 ARGB 数组缓存。幂等。 */
    private fun ensureDisplay(): Boolean {
        // NOT_PROJECTING is one of the codes isPermissionProblem reports as missing consent.
        val p = projection ?: run { lastError = ERROR_NOT_PROJECTING; return false }
        if (display != null && reader != null) return true

        val (realW, realH, density) = realMetrics()
        // The floor of 1 keeps ImageReader.newInstance from receiving a zero size.
        val w = realW.coerceAtLeast(1); val h = realH.coerceAtLeast(1)
        runCatching { reader?.close() }
        reader = null

        val t = thread ?: HandlerThread("screen-capture").also { it.start() }.also { thread = it }
        val handler = Handler(t.looper)

        // RGBA_8888 帧，在 onFrame 中逐像素转成 ARGB。
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        // onFrame runs on the capture thread's looper, never on the thread calling grab.
        r.setOnImageAvailableListener({ onFrame(it) }, handler)
        reader = r

        display = runCatching {
            p.createVirtualDisplay(
                "mellelio",
                w, h, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                r.surface, null, handler
            )
        }.onFailure { lastError = "VIRTUAL_DISPLAY_FAILED: ${it.message}"; Log.e(TAG, "createVirtualDisplay failed", it) }
         .getOrNull()
        // Closing the reader here lets the next ensureDisplay retry from scratch instead of
        // treating the display as ready.
        if (display == null) {
            runCatching { r.close() }
            reader = null
            if (lastError == null) lastError = "VIRTUAL_DISPLAY_FAILED"
            return false
        }
        lastError = null
        return true
    }

    private fun onFrame(source: ImageReader) {
        // acquireLatestImage drops older queued images; null or an exception returns without
        // touching the cache.
        val image = runCatching { source.acquireLatestImage() }.getOrElse { Log.w(TAG, "acquireLatestImage failed", it); null } ?: return
        try {
            val w = image.width
            val h = image.height
            if (w <= 0 || h <= 0) return
            val plane = image.planes[0]
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val buf: ByteBuffer = plane.buffer
            buf.rewind()
            // 用 rowStride*h 整块拷贝（含行尾 padding），按行再拆。RGBA8888 逐像素重算，不靠整行位移。
            val total = rowStride * h
            val raw = ByteArray(total)
            // If the buffer holds fewer than rowStride*h bytes, only what remains is copied and
            // toArgb fills the missing pixels with opaque black.
            buf.get(raw, 0, minOf(total, buf.remaining()))
            val argb = ScreenPixels.toArgb(raw, w, h, rowStride, pixelStride)
            synchronized(frameLock) {
                latestArgb = argb; latestW = w; latestH = h
                // frameSeq advances for every converted frame, uniform or not, which is what the
                // wait in grabBlocking watches.
                frameSeq++
                if (!ScreenPixels.isUniform(argb)) acceptedFrames++
            }
        } catch (t: Throwable) {
            // A failed conversion keeps the previously cached frame.
            Log.w(TAG, "frame conversion failed", t)
        } finally {
            // Closing in finally returns the image to the reader, which holds at most 2 at a time.
            runCatching { image.close() }
        }
    }

    /** 阻塞取一帧位图：wantFreshMs>0 时先最多等这么久看是否出现新帧，再返回最新缓存帧；
     *  timeoutMs 内仍没有任何帧则返回 null。 */
    fun grabBlocking(wantFreshMs: Long = 0L, timeoutMs: Long = 4000L): Bitmap? {
        // If setup fails, ensureDisplay has already set lastError.
        if (!ensureDisplay()) return null
        if (wantFreshMs > 0) {
            // Polls every 16 ms until frameSeq moves past this snapshot or wantFreshMs passes;
            // with 900 ms that is about 56 polls, and a timeout still falls through to the cached
            // frame.
            val start = synchronized(frameLock) { frameSeq }
            val deadline = System.currentTimeMillis() + wantFreshMs
            while (System.currentTimeMillis() < deadline) {
                if (synchronized(frameLock) { frameSeq } > start) break
                try { Thread.sleep(16) } catch (_: InterruptedException) { break }
            }
        }
        val immediate = synchronized(frameLock) {
            val argb = latestArgb
            if (argb != null && latestW > 0 && latestH > 0) {
                lastError = null
                // Built inside the lock so the array and its width and height come from the same
                // frame.
                Bitmap.createBitmap(argb, latestW, latestH, Bitmap.Config.ARGB_8888)
            } else null
        }
        if (immediate != null) return immediate
        // Reached only when nothing is cached yet, such as the first grab right after the display
        // was created.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            synchronized(frameLock) {
                val argb = latestArgb
                if (argb != null && latestW > 0 && latestH > 0) {
                    lastError = null
                    return Bitmap.createBitmap(argb, latestW, latestH, Bitmap.Config.ARGB_8888)
                }
            }
            try { Thread.sleep(16) } catch (_: InterruptedException) { break }
        }
        // NO_FRAME_YET is not counted as a permission problem by isPermissionProblem.
        lastError = ERROR_NO_FRAME
        return null
    }

    /** 最多等 waitMs 看是否出现新帧，之后返回最新缓存帧。 */
    fun grabFreshBlocking(waitMs: Long = 900L): Bitmap? = grabBlocking(wantFreshMs = waitMs, timeoutMs = 4000L)

    /**
     * Runs on the IO dispatcher so the sleep-based polling does not block the caller's thread; no
     * fresh frame is awaited.
     */
    suspend fun grab(): Bitmap? = withContext(Dispatchers.IO) {
        // 不需要新帧：直接取最新缓存帧，拿不到就是 null。
        grabBlocking()
    }

    /** 编码成 JPEG 字节。 */
    fun toVisionJpeg(bmp: Bitmap, quality: Int = 95): ByteArray =
        ByteArrayOutputStream().also { os -> bmp.compress(Bitmap.CompressFormat.JPEG, quality, os) }.toByteArray()

    /**
     * Quality 100 has no effect here because PNG is lossless.
     */
    fun toVisionPng(bmp: Bitmap): ByteArray =
        ByteArrayOutputStream().also { os -> bmp.compress(Bitmap.CompressFormat.PNG, 100, os) }.toByteArray()

    /**
     * NO_WRAP keeps the output on one line.
     */
    fun toBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** 编码 PNG；长边超过 maxEdge 时先按比例缩小。 */
    fun toWebPng(bmp: Bitmap, maxEdge: Int = 900): ByteArray {
        // Example: a 1080x2400 bitmap with maxEdge 900 gives scale 0.375 and a 405x900 copy;
        // smaller bitmaps keep scale 1.0 and are never enlarged.
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(bmp.width, bmp.height))
        val src = if (scale < 1.0) {
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                (bmp.height * scale).toInt().coerceAtLeast(1), true)
        } else bmp
        val png = ByteArrayOutputStream().also { src.compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (src !== bmp) src.recycle()
        return png
    }
}
