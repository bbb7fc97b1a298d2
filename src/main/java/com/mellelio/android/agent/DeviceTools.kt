/*
 * Exposes the phone actions the model can call as langchain4j @Tool methods, and every method
 * returns a plain string in which failures start with "ERROR" instead of throwing. Screen tools
 * get frames from ScreenCapture. Taps, swipes, keys and typing go through the accessibility
 * service, and its suspend gestures are awaited with runBlocking. Images from look, zoomIn and
 * readFile build up in a synchronized list until takeImages drains them for the next message. The
 * two closing tools write focusDecision and focusReason, which stay set until resetFocusDecision
 * clears them.
 */
package com.mellelio.android.agent

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Bitmap
import com.mellelio.android.App
import com.mellelio.android.device.AgentAccessibilityService
import com.mellelio.android.device.DeviceInfo
import com.mellelio.android.device.Ocr
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.fs.DocumentReader
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import dev.langchain4j.agent.tool.P
import dev.langchain4j.agent.tool.Tool
import kotlinx.coroutines.runBlocking

/**
 * 模型可调用的全部工具（langchain4j @Tool）。失败时返回以 "ERROR" 开头的说明，不抛出。
 * 抓到的图像（屏幕帧、读到的图片）先攒着，由 [takeImages] 交给下一条消息。
 */
class DeviceTools(
    private val ctx: Context,
    private val capture: ScreenCapture,
    private val storage: Storage,
    private val memory: MemoryStore,
) {
    /**
     * One queued image: the base64 payload plus its MIME type.
     */
    data class ImagePart(val base64: String, val mime: String)

    /** 收尾判决：true = 回到本应用，false = 留在当前应用，null = 还没判。 */
    @Volatile var focusDecision: Boolean? = null
        private set
    /**
     * The one-sentence reason passed with the latest closing call; it is empty when none was
     * given.
     */
    @Volatile var focusReason: String = ""
        private set

    /**
     * Must run before a new task, otherwise a verdict from an earlier task is still in
     * focusDecision.
     */
    fun resetFocusDecision() { focusDecision = null; focusReason = "" }

    /**
     * Guarded by its own monitor because readFile, which adds images, is one of the calls
     * ToolScheduler runs concurrently.
     */
    private val images = ArrayList<ImagePart>()

    /** 取走并清空本轮攒下的图像。 */
    fun takeImages(): List<ImagePart> = synchronized(images) { images.toList().also { images.clear() } }

    /**
     * Adds under the same lock that takeImages uses, so an image goes either into the current
     * batch or the next one, never lost between copy and clear.
     */
    private fun addImage(base64: String, mime: String) = synchronized(images) { images.add(ImagePart(base64, mime)) }
    /**
     * Bitmaps are converted to JPEG and then base64 through ScreenCapture before they are queued.
     */
    private fun addImage(bmp: Bitmap) = addImage(capture.toBase64(capture.toVisionJpeg(bmp, 85)), "image/jpeg")

    /** 最近一帧，zoomIn 在它上面裁剪。 */
    @Volatile private var lastFrame: Bitmap? = null
    /**
     * The OCR engine is created on first use, which happens only when tapText has to fall back to
     * text recognition.
     */
    private val ocr by lazy { Ocr() }

    /**
     * Each successful grab also replaces lastFrame, so zoomIn crops whatever look or the tapText
     * fallback saw last. On failure it returns null and lastFrame keeps its old value.
     */
    private fun freshFrame(): Bitmap? = capture.grabFreshBlocking()?.also { lastFrame = it }

    /**
     * Separates a missing screen-recording permission from other capture failures; a null error is
     * reported as an unknown cause.
     */
    private fun noFrame(): String {
        val err = capture.lastError
        return if (ScreenCapture.isPermissionProblem(err)) "ERROR: 没有屏幕录制授权（$err），看不到屏幕。请用户在 MelleLio 里开启屏幕共享。"
        else "ERROR: 取不到屏幕画面（${err ?: "原因未知"}）。"
    }

    /**
     * Null whenever the service is not connected, and every gesture tool then returns noA11y.
     */
    private fun service(): AgentAccessibilityService? = AgentAccessibilityService.instance
    private val noA11y = "ERROR: 无障碍服务没开，无法操作屏幕。请用户在系统设置里为 MelleLio 开启无障碍。"

    /**
     * Any exception from storage, require or error becomes "ERROR: message", using the exception's
     * simple class name when it has no message.
     */
    private fun fileOp(block: () -> String): String =
        runCatching(block).getOrElse { "ERROR: ${it.message ?: it.javaClass.simpleName}" }

    // ── 看屏幕 ─────────────────────
    @Tool("看当前屏幕（截一帧，以图像给你）")
    fun look(): String {
        // Always grabs a new frame, so the model sees the current screen and not the cached one.
        val bmp = freshFrame() ?: return noFrame()
        addImage(bmp)
        return "已截屏 ${bmp.width}x${bmp.height}，坐标以像素计，左上角为 (0,0)。"
    }

    @Tool("放大上一帧屏幕的一块区域细看")
    fun zoomIn(
        @P(name = "x", value = "区域左上角 x（像素）") x: Int,
        @P(name = "y", value = "区域左上角 y（像素）") y: Int,
        @P(name = "width", value = "区域宽") width: Int,
        @P(name = "height", value = "区域高") height: Int,
    ): String {
        // Prefers the cached frame so the coordinates refer to the image the model already has. It
        // only grabs a new frame when nothing is cached.
        val src = lastFrame ?: freshFrame() ?: return noFrame()
        // The origin is clamped inside the bitmap, then the size is clamped so the rectangle stays
        // within the edges and is at least 1 px. For example, on a 1080-wide frame x=2000 gives
        // l=1079 and w=1.
        val l = x.coerceIn(0, src.width - 1)
        val t = y.coerceIn(0, src.height - 1)
        val w = width.coerceIn(1, src.width - l)
        val h = height.coerceIn(1, src.height - t)
        // Aims for a longer side of about 1024 px, kept between 1x and 4x. A 512x256 crop gets 2.0
        // and becomes 1024x512. A 200x100 crop would get 5.12, is capped at 4.0 and becomes
        // 800x400. A 2000-wide crop stays at 1.0 and is not scaled.
        val scale = (1024.0 / maxOf(w, h)).coerceIn(1.0, 4.0)
        val crop = Bitmap.createBitmap(src, l, t, w, h)
        val big = if (scale > 1.0) Bitmap.createScaledBitmap(crop, (w * scale).toInt(), (h * scale).toInt(), true) else crop
        addImage(big)
        // The reply gives the mapping back to screen coordinates. The scale is printed with one
        // decimal, so the mapping is approximate when the factor is not round.
        return "已放大区域 ($l,$t) ${w}x$h，放大 ${"%.1f".format(scale)} 倍；图中 (u,v) 对应屏幕 ($l+u/倍数, $t+v/倍数)。"
    }

    // ── 操作屏幕（无障碍）─────────────────────
    @Tool("点击屏幕坐标")
    fun tap(@P(name = "x", value = "x（像素）") x: Int, @P(name = "y", value = "y（像素）") y: Int): String {
        val s = service() ?: return noA11y
        // runBlocking waits for the gesture result. The result is false when the gesture was
        // cancelled, refused at dispatch, or timed out.
        return if (runBlocking { s.tap(x, y) }) "已点击 ($x,$y)" else "ERROR: 点击 ($x,$y) 没有执行"
    }

    @Tool("点击屏幕上显示这段文字的地方")
    fun tapText(@P(name = "text", value = "要点的文字") text: String): String {
        val s = service() ?: return noA11y
        // The accessibility tree is tried first. Matching ignores case, and the tap lands on the
        // centre of the matched node's bounds.
        s.findNodeByText(text)?.let { hit ->
            return if (runBlocking { s.tap(hit.x, hit.y) }) "已点击「${hit.label}」(${hit.x},${hit.y})" else "ERROR: 点击「${hit.label}」没有执行"
        }
        // 界面树里没有（如游戏、网页画布）：在新截的一帧上 OCR 找
        val bmp = freshFrame() ?: return "ERROR: 界面里找不到「$text」，也无法截屏做文字识别：${noFrame().removePrefix("ERROR: ")}"
        // When OCR finds nothing as well, the reply points the model back to look().
        val hit = runBlocking { ocr.find(bmp, text) } ?: return "ERROR: 屏幕上找不到「$text」。先 look() 看看。"
        return if (runBlocking { s.tap(hit.x, hit.y) }) "已点击识别到的「${hit.text}」(${hit.x},${hit.y})" else "ERROR: 点击「${hit.text}」没有执行"
    }

    @Tool("从一点滑到另一点")
    fun swipe(
        @P(name = "x1", value = "起点 x") x1: Int, @P(name = "y1", value = "起点 y") y1: Int,
        @P(name = "x2", value = "终点 x") x2: Int, @P(name = "y2", value = "终点 y") y2: Int,
    ): String {
        val s = service() ?: return noA11y
        return if (runBlocking { s.swipe(x1, y1, x2, y2) }) "已滑动 ($x1,$y1)→($x2,$y2)" else "ERROR: 滑动没有执行"
    }

    @Tool("滚动屏幕")
    fun scroll(@P(name = "direction", value = "up/down/left/right：要看的内容方向，down = 往下翻") direction: String): String {
        // "direction" names the content to reveal, so the finger moves the opposite way. On a
        // 1080x2400 display, "down" swipes (540,1680)→(540,720), and "right" swipes from 80% to
        // 20% of the width. Sizes come from the display metrics, not from the captured frame.
        val s = service() ?: return noA11y
        val dm = ctx.resources.displayMetrics
        val w = dm.widthPixels; val h = dm.heightPixels
        val (from, to) = when (direction.trim().lowercase()) {
            "down" -> (w / 2 to h * 7 / 10) to (w / 2 to h * 3 / 10)
            "up" -> (w / 2 to h * 3 / 10) to (w / 2 to h * 7 / 10)
            "right" -> (w * 8 / 10 to h / 2) to (w * 2 / 10 to h / 2)
            "left" -> (w * 2 / 10 to h / 2) to (w * 8 / 10 to h / 2)
            else -> return "ERROR: direction 只能是 up/down/left/right"
        }
        // Scrolls use a 400 ms stroke instead of the 300 ms swipe default.
        return if (runBlocking { s.swipe(from.first, from.second, to.first, to.second, 400) }) "已向 $direction 滚动" else "ERROR: 滚动没有执行"
    }

    @Tool("按系统键")
    fun press(@P(name = "key", value = "back/home/recents/notifications") key: String): String {
        val s = service() ?: return noA11y
        // An unknown key returns an error before any action is taken. Known keys map to the
        // platform's global action constants.
        val action = when (key.trim().lowercase()) {
            "back" -> AccessibilityService.GLOBAL_ACTION_BACK
            "home" -> AccessibilityService.GLOBAL_ACTION_HOME
            "recents" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "notifications" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            else -> return "ERROR: key 只能是 back/home/recents/notifications"
        }
        return if (s.pressGlobal(action)) "已按 $key" else "ERROR: 按 $key 没有执行"
    }

    @Tool("在当前获得焦点的输入框里填入文字")
    fun typeText(@P(name = "text", value = "要输入的文字") text: String): String {
        val s = service() ?: return noA11y
        // Fails when no focused editable field exists; the text replaces the field's whole
        // content.
        return if (s.typeText(text)) "已输入" else "ERROR: 没有获得焦点的输入框，先点一下输入框"
    }

    // ── 应用与网页 ─────────────────────
    @Tool("打开应用")
    fun launchApp(@P(name = "app", value = "应用名或包名") app: String): String {
        // Looks for an exact package match first, then an exact label match ignoring case, then a
        // label that contains the query. System apps are included, and within each step the first
        // app in list order wins.
        val info = DeviceInfo(ctx)
        val q = app.trim()
        val apps = info.launcherApps(includeSystem = true)
        val pkg = apps.firstOrNull { it.pkg == q }?.pkg
            ?: apps.firstOrNull { it.label.equals(q, ignoreCase = true) }?.pkg
            ?: apps.firstOrNull { it.label.contains(q, ignoreCase = true) }?.pkg
            ?: return "ERROR: 没找到应用「$q」"
        val r = info.launch(pkg)
        // DeviceInfo.launch reports failure through these prefixes, which are turned into ERROR
        // replies; any other result is passed through as is.
        return if (r.startsWith("no_launch_intent") || r.startsWith("launch_failed")) "ERROR: $r" else r
    }

    @Tool("用系统浏览器或对应应用打开网址/链接")
    fun openUrl(@P(name = "url", value = "网址或 deep link") url: String): String =
        DeviceInfo(ctx).openUrl(url.trim()).let { if (it.startsWith("open_url_failed")) "ERROR: $it" else it }

    @Tool("上网搜索")
    fun webSearch(@P(name = "query", value = "搜索词") query: String): String =
        WebTools.search(query).ifBlank { "ERROR: 搜索词为空" }

    @Tool("读取网页正文")
    fun fetchUrl(@P(name = "url", value = "网址") url: String): String = WebTools.fetch(url)

    // ── 文件（相对路径以工作区为根）─────────────────────
    @Tool("列出文件夹内容")
    fun listDir(@P(name = "path", value = "文件夹，留空为工作区", required = false) path: String?): String =
        fileOp { storage.list(path.orEmpty()) }

    @Tool("读取文件：文本直接返回，图片以图像给你")
    fun readFile(@P(name = "path", value = "文件路径") path: String): String = fileOp {
        // A path that does not resolve to an existing file fails require, and fileOp reports it.
        val f = storage.resolve(path)
        require(f.isFile) { "不是文件或不存在：$path" }
        // Images are detected by file name. The whole file is read into memory and queued, and the
        // MIME type falls back to image/jpeg when Attachments does not know the extension.
        if (DocumentReader.isImage(f.name)) {
            val mime = Attachments.mimeOf(f.name) ?: "image/jpeg"
            addImage(capture.toBase64(f.readBytes()), mime)
            "图片 ${f.name}（${f.length()} 字节）已附上。"
        } else {
            // error() throws when no text can be extracted, and fileOp reports it. Extracted text
            // is cut to WebTools.MAX_TEXT.
            val text = DocumentReader.extract(f, ctx) ?: error("读不了 ${f.name} 的文本（不支持的格式）")
            DocumentReader.clamp(text, WebTools.MAX_TEXT)
        }
    }

    @Tool("写入文本文件（覆盖）")
    fun writeFile(@P(name = "path", value = "文件路径") path: String, @P(name = "content", value = "内容") content: String): String =
        fileOp { storage.write(path, content, append = false) }

    @Tool("在文本文件末尾追加")
    fun appendFile(@P(name = "path", value = "文件路径") path: String, @P(name = "content", value = "内容") content: String): String =
        fileOp { storage.write(path, content, append = true) }

    @Tool("新建文件夹")
    fun mkdir(@P(name = "path", value = "文件夹路径") path: String): String = fileOp { storage.mkdir(path) }

    @Tool("改名或移动")
    fun renameFile(@P(name = "from", value = "原路径") from: String, @P(name = "to", value = "新名字（同文件夹）或新路径") to: String): String =
        fileOp { storage.rename(from, to) }

    @Tool("复制文件或文件夹")
    fun copyFile(@P(name = "from", value = "原路径") from: String, @P(name = "to", value = "目标路径或文件夹") to: String): String =
        fileOp { storage.copy(from, to) }

    @Tool("删除文件或文件夹")
    fun deleteFile(@P(name = "path", value = "路径") path: String): String = fileOp { storage.delete(path) }

    // ── 其它 ─────────────────────
    @Tool(name = "wait", value = ["等一会儿（最多 10 秒），如等页面加载"])
    fun pause(@P(name = "seconds", value = "秒数") seconds: Double): String {
        // Clamped to 0–10 s and slept on the calling thread: -1 waits 0 s, 30 waits 10 s, and 2.5
        // waits 2500 ms and reports 2.5.
        val ms = (seconds.coerceIn(0.0, 10.0) * 1000).toLong()
        Thread.sleep(ms)
        return "已等待 ${ms / 1000.0} 秒"
    }

    @Tool("记住关于用户的一条长期信息")
    fun remember(@P(name = "text", value = "要记住的内容") text: String): String {
        // Blank text is rejected before storage. An ERROR from the store is returned verbatim, and
        // success echoes the trimmed text.
        if (text.isBlank()) return "ERROR: 内容不能为空"
        memory.append(text).let { if (it.startsWith("ERROR")) return it }
        return "已记住：${text.trim()}"
    }

    @Tool("删除包含关键字的长期记忆")
    fun forget(@P(name = "keyword", value = "关键字") keyword: String): String {
        // remove returns how many entries were deleted; zero gives the "nothing matched" reply.
        val n = memory.remove(keyword)
        return if (n > 0) "已删除 $n 条记忆" else "没有包含「$keyword」的记忆"
    }

    @Tool("接听来电或应用内通话")
    fun answerCall(): String = App.instance.calls.answer()

    @Tool("挂断当前通话")
    fun hangUpCall(): String = App.instance.calls.hangUp()

    @Tool("查看通话状态")
    fun callStatus(): String = App.instance.calls.summary()

    // ── 收尾 ─────────────────────
    @Tool("收尾：切回 MelleLio 让用户看结果（完成、要问用户或卡住时）")
    fun returnToChinai(@P(name = "reason", value = "一句话原因", required = false) reason: String?): String {
        // Both closing tools overwrite the same fields, so when both are called the later call
        // decides. A null reason is stored as empty.
        focusDecision = true; focusReason = reason.orEmpty()
        return "好的，结束后回到 MelleLio。"
    }

    @Tool("收尾：留在当前应用（用户要在这里继续看、听或通话时）")
    fun stayInCurrentApp(@P(name = "reason", value = "一句话原因", required = false) reason: String?): String {
        focusDecision = false; focusReason = reason.orEmpty()
        return "好的，结束后留在当前应用。"
    }
}
