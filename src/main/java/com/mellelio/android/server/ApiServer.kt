/*
 * Runs a loopback HTTP backend for the built-in web page and a second server bound to all
 * interfaces for LAN messages, and wires their routes to the agent, screen capture, OCR, speech,
 * clipboard, storage and memory objects passed in. start() launches a five-minute schedule ticker
 * and both Ktor CIO servers on daemon threads. Most routes read their body through safeObj or
 * safeText, act on one collaborator and answer with a small JSON object. A chat request runs one
 * agent turn in the background scope and streams its text through a channel into the response,
 * while recording turnSeq, turnRaw, recentSteps and the transcript for the polling routes to read.
 * Schedules and favorites live in JSON list stores, and long-term memory lives in MemoryStore,
 * which the memory routes edit by hand or rewrite from a model reply.
 */
package com.mellelio.android.server

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mellelio.android.App
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.agent.Attachments
import com.mellelio.android.agent.SystemPrompt
import com.mellelio.android.device.AgentAccessibilityService
import com.mellelio.android.device.DeviceInfo
import com.mellelio.android.device.LanDiscovery
import com.mellelio.android.device.Ocr
import com.mellelio.android.device.OverlayService
import com.mellelio.android.device.ScheduleAlarmScheduler
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.device.Speaker
import com.mellelio.android.device.StatusNotifier
import com.mellelio.android.device.TaskNotifier
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.utils.io.readBuffer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val TAG = "ApiServer"

/**
 * Port of the loopback-only server that serves the web page and every /api route; the LAN server
 * listens on LAN_PORT instead.
 */
private const val PORT = 8731

/**
 * Reported as the "engine" value by GET /api/config.
 */
private const val ENGINE_ID = "agent"

/** 局域网消息服务的端口。 */
private const val LAN_PORT = 8732

/** 整理用户长期记忆时给模型的系统提示。 */
private const val MEMORY_SYSTEM = """
你在维护一份关于用户的长期记忆，供手机助手在以后对话时参考。
记忆的形式是一行一条的条目，每条一句话，简洁、具体、长期有用。

输出要求：
- 每行一条，以 "- " 开头，不要编号，不要解释，不要 markdown 代码块。
- 每条尽量带上日期前缀，格式 "- [YYYY-MM-DD] 内容"。
- 内容前可以加一个可选标签（放在日期后面）：[习惯] / [职业] / [App]，不加也可以。
- 只保留稳定、可复用的事实：偏好、习惯、常用软件、身份、重要约定。
  不要记录一次性的临时内容（比如“刚才打开了设置”）。
- 保留原有记忆中仍然成立的内容，合并重复，删掉已经过时的。
"""

/**
 * The HTTP backend. Listens on 127.0.0.1:8731.
 */
class ApiServer(
    val ctx: Context,
    private val agent: AgentRuntime,
    private val storage: Storage,
    private val capture: ScreenCapture,
    private val speaker: Speaker,
    private val schedule: JsonListStore,
    private val memory: MemoryStore,
) {
    /**
     * Toggled by POST /api/ctx_share and reported by /api/activity; it is only a field, so each
     * new ApiServer starts with it off.
     */
    private var ctxShare = false
    /**
     * Incremented once in the finally block of every chat turn, so a poller that sees a new value
     * knows a turn has ended and can read turnFailed and turnError for it.
     */
    @Volatile private var turnSeq = 0L
    /**
     * Parses request bodies and encodes the history and favorites arrays; ignoreUnknownKeys and
     * encodeDefaults only affect typed serializers, not the plain JsonElement parsing used here.
     */
    private val jsonFmt = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val info = DeviceInfo(ctx)
    val ocr = Ocr()
    /**
     * Holds the UI flags, the LAN password and the web-search settings that the config and LAN
     * routes read and write.
     */
    val prefs: SharedPreferences = ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE)

    // Task notifier held by the application, if the application context is the App.
    private val notifier: TaskNotifier? get() = (ctx.applicationContext as? App)?.notifier

    /**
     * Set by /api/stop, cleared at the start of each chat turn's job, and read after runTurn to
     * choose the finish message and to block the return to the foreground.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Shared by chat jobs and the polling route; it is read under its own lock and capped at 200
     * entries by transcriptAppend.
     */
    private val transcript = Collections.synchronizedList(mutableListOf<JsonObject>())
    /**
     * Monotonic sequence for transcript entries; it is never reset, even when transcriptReset
     * clears the list, so "since" polling keeps working across resets.
     */
    private val transcriptSeq = AtomicLong(0)
    /**
     * Partial reply text of the running turn; every access goes through synchronized(turnRaw),
     * because the agent callback appends while /api/turn/state reads.
     */
    private val turnRaw = StringBuilder()
    /**
     * turnFailed and turnError describe the last finished turn and are written together with
     * turnSeq.
     */
    @Volatile private var turnFailed = false
    @Volatile private var turnError = ""
    /**
     * Numbers the conversation summaries, starting at 1.
     */
    private var convSeq = 1

    // Memory consolidation interval.
    private var memInterval = "off"
    // Sliding context window, in minutes.
    private var ctxMinutes = 10

    /** Finished conversations. */
    private val conversations = arrayListOf<JsonObject>()

    /** Recent agent steps. */
    private val recentSteps = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Latest step reported by the agent; it is cleared at the start and end of each turn.
     */
    @Volatile private var currentStep = ""
    /** Persistent history. */
    private val history = HistoryStore(ctx.filesDir)
    /** Pinned items. */
    val favorites = JsonListStore(ctx.filesDir, "favorites.json")
    /** LAN inbox. */
    val lanInbox = Collections.synchronizedList(mutableListOf<JsonObject>())
    /**
     * Sits next to lanInbox; the inbox route filters entries on their "seq" field.
     */
    val lanSeq = AtomicLong(0)
    /**
     * Created when the server is constructed, so the upload and paste routes can write into it
     * straight away.
     */
    private val uploadDir = File(ctx.filesDir, "uploads").apply { mkdirs() }

    /** Background coroutine scope on the IO dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The server's own coroutine reports a failed bind too; uncaught, that would end the process. */
    private val serverFailure = CoroutineExceptionHandler { _, t -> Log.e(TAG, "server coroutine failed", t) }

    /**
     * Starts the ticker and the LAN server first, then the main server on its own thread.
     * start(wait = true) blocks that thread for the server's whole life, so start() itself returns
     * at once, and the daemon flag keeps this thread from holding the process open.
     */
    fun start() {
        startScheduleTicker()
        startLanServer()
        Thread({
            try {
                scope.embeddedServer(CIO, port = PORT, host = "127.0.0.1", parentCoroutineContext = serverFailure) { configureServer(this@ApiServer) }
                    .start(wait = true)
            } catch (t: Throwable) {
                // Startup failures such as the port already being taken end up here (and, from the
                // server's coroutine, in serverFailure). start() has already returned by then, so
                // callers never see them.
                Log.e(TAG, "server died", t)
            }
        }, "mellelio-http").apply { isDaemon = true }.start()
        // Logged as soon as the thread is spawned, before the bind has run, so this line does not
        // confirm the port was free.
        Log.i(TAG, "http server on 127.0.0.1:$PORT")
    }

    /**
     * Reads the whole asset into memory and sends it with the given type; any failure, such as a
     * missing file, becomes a 404 whose plain-text body names the path.
     */
    private suspend fun ApplicationCall.serveAsset(path: String, type: ContentType) {
        runCatching {
            val bytes = ctx.assets.open(path).use { it.readBytes() }
            respondBytes(bytes, type)
        }.onFailure { e ->
            Log.w(TAG, "asset missing: $path", e)
            response.status(HttpStatusCode.NotFound)
            respond("missing asset: $path")
        }
    }

    private suspend fun ApplicationCall.safeText(): String =
        runCatching {
            // Uses the charset declared in Content-Type and falls back to UTF-8. A malformed
            // header raises BadRequestException, but the enclosing runCatching turns that, like
            // any other read failure, into an empty string.
            val charset = try { request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${request.headers["Content-Type"]}", e) }
            receive<ByteReadChannel>().readBuffer().readText(charset)
        }.getOrElse { "" }

    /**
     * Reads the body the same way as safeText, then parses it as a JSON object. Invalid JSON, a
     * non-object value such as an array, or a read failure all give an empty JsonObject, so routes
     * see missing keys rather than errors.
     */
    suspend fun ApplicationCall.safeObj(): JsonObject =
        runCatching {
            val charset = try { request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${request.headers["Content-Type"]}", e) }
            val text = receive<ByteReadChannel>().readBuffer().readText(charset)
            jsonFmt.parseToJsonElement(text).jsonObject
        }.getOrElse { JsonObject(emptyMap()) }

    /**
     * Returns a field's primitive content, or null when the key is absent or holds an array or
     * object (jsonPrimitive throws there and runCatching swallows it). A JSON number comes back as
     * text, so 5 gives "5", and a JSON null gives the text "null".
     */
    fun JsonObject.str(key: String): String? = runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()

    /** Forms that LanRoutes and saveFavorite call from outside the class. */
    @JvmName("safeObjOf") suspend fun safeObj(call: ApplicationCall): JsonObject = call.safeObj()
    /**
     * JvmName is required because each extension form compiles to the same JVM signature as its
     * plain twin, for example str(JsonObject, String).
     */
    @JvmName("strOf") fun str(obj: JsonObject, key: String): String? = obj.str(key)

    /** HTTP 路由表：内置网页、对话、设备、局域网、配置、历史、日程、收藏、模型与记忆接口。 */
    internal fun Route.routes() {
        get("/")          { call.serveAsset("web/index.html", ContentType.Text.Html) }
        get("/index.html") { call.serveAsset("web/index.html", ContentType.Text.Html) }
        get("/app.js")      { call.serveAsset("web/app.js", ContentType.Text.JavaScript) }
        get("/style.css")   { call.serveAsset("web/style.css", ContentType.Text.CSS) }
        get("/favicon.ico") { call.respond(HttpStatusCode.NoContent) }
        get("/mini")      { call.serveAsset("web/mini.html", ContentType.Text.Html) } // 悬浮小球

        // 其余内置页面：按文件名解析，按扩展名给出 MIME。
        get("/{file}") {
            // {file} matches a single path segment only. WebAssets.resolve returns null for names
            // it does not map, which becomes a 404; otherwise the resolved path is served with the
            // type contentTypeFor picks for it.
            val f = call.parameters["file"] ?: ""
            val path = WebAssets.resolve(f)
            if (path == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("not found")
            } else call.serveAsset(path, WebAssets.contentTypeFor(path))
        }

        // chat
        post("/api/chat") { chat() }
        // The flag is set before agent.stop(), so the running job sees it when runTurn returns and
        // reports "已按你的要求停止" instead of a normal finish.
        post("/api/stop") {
            stopRequested.set(true)
            agent.stop()
            // 用户主动打断就把还没收尾的通知也一并收掉。
            notifier?.clear()
            call.respond(buildJsonObject { put("ok", true) })
        }
        post("/api/reset") {
            // 只停掉当前运行：不清 transcript、不碰记忆。
            agent.stop()
            call.respond(buildJsonObject { put("ok", true) })
        }

        // —— 活文字直播(轮询)——
        get("/api/live/transcript") {
            // Incremental polling: since=3 returns only entries with seq 4 and above, and "last"
            // is the counter to send next time. A missing or non-numeric since counts as 0, which
            // returns every entry held.
            val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0L
            // Copied under the list's lock, so the filtering below does not race with appends or
            // trimming from a running turn.
            val all = synchronized(transcript) { transcript.toList() }
            call.respond(buildJsonObject {
                put("entries", buildJsonArray { all.filter { (it.str("seq")?.toLongOrNull() ?: 0L) > since }.forEach { add(it) } })
                put("last", transcriptSeq.get())
            })
        }
        // 当前轮的运行状态 + 正在生成的部分回复，前端轮询这里。
        get("/api/turn/state") {
            // partial is filled only while the agent runs and is empty otherwise. A change in seq
            // tells the poller that a turn has finished and, through failed and error, how it
            // ended.
            call.respond(buildJsonObject {
                put("seq", turnSeq)
                put("failed", turnFailed)
                put("error", turnError)
                put("running", agent.isRunning)
                put("step", currentStep)
                put("partial", if (agent.isRunning) synchronized(turnRaw) { turnRaw.toString() } else "")
                put("recent", buildJsonArray { synchronized(recentSteps) { recentSteps.forEach { add(JsonPrimitive(it)) } } })
            })
        }

        // —— 模型 ——
        get("/api/models") { call.respond(buildJsonObject { put("models", buildJsonArray { agent.visibleModels().forEach { add(JsonPrimitive(it)) } }) }) }

        // —— apps ——
        get("/api/apps") { call.respond(buildJsonObject {
            // launch:true —— 点图标能启动的 App
            put("groups", buildJsonArray { add(buildJsonObject { put("id", "agent"); put("name", "Agent"); put("icon_url", ""); put("api_source", agent.providerLabel); put("launch", true); put("apps", buildJsonArray { add(buildJsonObject { put("id", "agent"); put("name", "Agent"); put("icon_url", "") }) }) }) })
            // Only one group and one app are listed, and both use the id "agent".
            put("pinned_order", buildJsonArray { add(JsonPrimitive("agent")) }); put("recent_app", "agent")
        }) }
        // 在手机上启动一个 App
        post("/api/launch") { call.respond(buildJsonObject {
            // The body is plain text, not JSON; its trimmed value goes to DeviceInfo.launch. ok is
            // always true, and the outcome is in result.
            val r = info.launch(call.safeText().trim())
            put("ok", true); put("result", r)
        }) }
        // 打开系统设置
        post("/api/launch-sys") { call.respond(buildJsonObject {
            val r = info.openSettings()
            put("ok", true); put("result", r)
        }) }
        get("/api/activity") { call.respond(buildJsonObject {
            // Only the foreground package is known, so it serves as both the title and the app of
            // a single active window.
            val fg = info.foregroundPackage()
            put("ctx_share", ctxShare)
            put("status", info.deviceSummary().replace('\n', ' '))
            put("windows", buildJsonArray { add(buildJsonObject { put("title", fg); put("app", fg); put("active", true) }) })
        }) }
        // 窗口探头：列出可见窗口（这里只有当前前台应用）。
        post("/api/ctx-tine/peek") { call.respond(buildJsonObject {
            val arr = buildJsonArray { add(buildJsonObject { put("title", info.foregroundPackage()); put("app", info.foregroundPackage()); put("active", true) }) }
            put("ok", true); put("windows", arr)
        }) }
        // 选一个窗口 → 回它的文字，给前端写进输入框。
        post("/api/ctx-tine") { call.respond(buildJsonObject {
            put("ok", true); put("broadcast", true)
            put("desc", "来自当前前台应用的屏幕文字:" + info.foregroundPackage())
            put("text", info.foregroundPackage())
            put("title", call.safeObj().str("title") ?: "")
        }) }

        // —— 截图：存一张并回 OCR 文字 ——
        post("/api/screenshot") { call.respond(run {
            // grabBlocking returns null when no capture is available, and the reply then carries
            // capture.lastError, or "no_projection" when that is null.
            val bmp = capture.grabBlocking()
            if (bmp == null) buildJsonObject { put("ok", false); put("error", capture.lastError ?: "no_projection") }
            else try {
                // OCR runs with runBlocking inside the handler. Any OCR failure gives an empty
                // list, so the screenshot is still saved. Each result becomes a line such as
                // "(120,48) Settings".
                val ocr = runCatching { runBlocking { ocr.read(bmp) } }.getOrElse { emptyList() }
                // The PNG goes to the cache directory with a millisecond timestamp in its name.
                // The bitmap is recycled in the finally block only after both OCR and encoding
                // have used it.
                val f = File(ctx.cacheDir, "shot_${System.currentTimeMillis()}.png"); f.writeBytes(capture.toWebPng(bmp))
                buildJsonObject { put("ok", true); put("path", f.absolutePath); put("ocr", ocr.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }) }
            } finally { bmp.recycle() }
        }) }
        // 直接回当前屏幕 PNG（浏览器镜像用）。
        get("/api/screenshot.png") {
            // Same capture path, but the bitmap is encoded and recycled before the bytes go out.
            // Without a capture the reply is a plain-text 503.
            val bmp = capture.grabBlocking()
            if (bmp == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable); call.respond("no projection")
            } else { val b = capture.toWebPng(bmp); bmp.recycle(); call.respondBytes(b, ContentType.Image.PNG) }
        }

        // —— 剪贴板 ——
        post("/api/clipboard/text") { call.respond(buildJsonObject {
            put("text", info.clipboardGet())
        }) }
        post("/api/clipboard/set") { call.respond(buildJsonObject {
            // The raw body text becomes the clipboard content, and only a result starting with
            // "clipboard_set" counts as success.
            val r = info.clipboardSet(call.safeText())
            put("ok", r.startsWith("clipboard_set")); put("result", r)
        }) }

        // —— 局域网互传:设备发现 / 配对密码 / 推送到对方 App ——
        get("/api/lan/self") { call.respond(buildJsonObject {
            put("id", LanDiscovery.selfIdValue()); put("name", LanDiscovery.selfName(ctx))
            // Reports only whether a LAN password is stored, never its value.
            put("password_set", !prefs.getString("lan_password", "").isNullOrBlank())
        }) }
        post("/api/lan/password") { call.respond(buildJsonObject {
            // A missing password stores an empty string, which /api/lan/self then reports as not
            // set.
            val pw = call.safeObj().str("password")?.trim().orEmpty()
            prefs.edit().putString("lan_password", pw).apply(); put("ok", true)
        }) }
        post("/api/lan/peers") { call.respond(buildJsonObject {
            // paired is true when LanDiscovery.paired returns a stored value for that peer's host.
            val peers = LanDiscovery.scan()
            put("peers", buildJsonArray { peers.forEach { p ->
                add(buildJsonObject { put("id", p.id); put("name", p.name); put("host", p.host); put("platform", p.platform); put("port", p.port)
                    put("paired", LanDiscovery.paired(ctx, p.host) != null) } ) } })
        }) }
        // 发一条消息给对方。没给密码就用配对时记下的密码；发送成功后记下密码，以后免输。
        post("/api/lan/send") { call.respond(buildJsonObject {
            val obj = call.safeObj()
            val host = obj.str("host") ?: ""; val text = (obj.str("text") ?: "").trim()
            // The port falls back to LAN_PORT when it is absent or not an integer.
            val port = obj["port"]?.jsonPrimitive?.intOrNull ?: LAN_PORT
            if (host.isBlank() || text.isBlank()) { put("ok", false); put("error", "缺 host/text") } else {
                val pw = obj.str("password")?.takeIf { it.isNotBlank() } ?: LanDiscovery.paired(ctx, host)
                if (pw.isNullOrBlank()) { put("ok", false); put("error", "还没输入对方的密码") } else {
                    // send returns null on success and an error message otherwise. The password is
                    // stored for the host only after a successful send.
                    val err = LanDiscovery.send(host, port, pw, text, LanDiscovery.selfName(ctx))
                    if (err == null) { LanDiscovery.pair(ctx, host, pw); put("ok", true) }
                    else { put("ok", false); put("error", err) }
                }
            }
        }) }
        get("/api/lan/inbox") { call.respond(buildJsonObject {
            // Uses the same since filter as the transcript, but returns no "last" counter.
            val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0L
            val all = synchronized(lanInbox) { lanInbox.toList() }
            put("entries", buildJsonArray { all.filter { (it.str("seq")?.toLongOrNull() ?: 0L) > since }.forEach { add(it) } })
        }) }

        // —— 配置 ——
        get("/api/config") { call.respond(buildJsonObject {
            // configured and apikey_set both come from agent.isConfigured(), so they always agree.
            put("engine", ENGINE_ID); put("aim_model", agent.modelName); put("base_url", agent.baseUrl)
            put("apikey_set", agent.isConfigured()); put("configured", agent.isConfigured())
            put("config_problem", agent.configProblem() ?: ""); put("provider", agent.providerLabel)
            put("deep_think", agent.deepThink); put("max_tokens", agent.maxTokens)
            put("expand_steps", prefs.getBoolean("expand_steps", false))
            put("fold_every", prefs.getInt("fold_every", 5))
            put("auto_collapse", prefs.getBoolean("auto_collapse", true))
            put("pinned_apps", buildJsonArray { add(JsonPrimitive("agent")) })
            put("sidebar_open", prefs.getBoolean("sidebar_open", true))
            put("ai_apps_collapsed", prefs.getBoolean("ai_apps_collapsed", false))
            put("bg_style", prefs.getString("bg_style", "color") ?: "color")
            put("ctx_minutes", ctxMinutes)
            // 联网配置：模式/接口风格/接口地址，以及 API Key（不回明文，只回"是否已填"）。
            put("web_mode", prefs.getString("web_mode", "device") ?: "device")
            put("web_api_style", prefs.getString("web_api_style", "deepseek") ?: "deepseek")
            put("web_api_base", prefs.getString("web_api_base", "") ?: "")
            put("web_api_key_set", !prefs.getString("web_api_key", "").isNullOrBlank())
            put("web_search_strategy", prefs.getString("web_search_strategy", "turbo") ?: "turbo")
            put("enabled_models", buildJsonArray { agent.getEnabledModels().forEach { add(JsonPrimitive(it)) } })
        }) }
        // 只改请求里给出的项；联网相关配置或 API Key 变了就同步给 agent。
        post("/api/config") { call.respond(run {
            // Each key is applied only when present with a usable value, so a partial body changes
            // only the settings it names.
            val obj = call.safeObj()
            obj.str("base_url")?.let { agent.baseUrl = it }
            obj.str("model")?.let { agent.modelName = it }
            obj.str("apikey")?.let { agent.apiKey = it }
            // aim_model is applied after model, so when both are sent aim_model wins: model "a"
            // with aim_model "b" leaves modelName as "b".
            obj.str("aim_model")?.let { agent.modelName = it }
            obj["sidebar_open"]?.jsonPrimitive?.booleanOrNull?.let { prefs.edit().putBoolean("sidebar_open", it).apply() }
            obj["ai_apps_collapsed"]?.jsonPrimitive?.booleanOrNull?.let { prefs.edit().putBoolean("ai_apps_collapsed", it).apply() }
            obj.str("bg_style")?.let { prefs.edit().putString("bg_style", it).apply() }
            obj["deep_think"]?.jsonPrimitive?.booleanOrNull?.let { agent.deepThink = it }
            obj["max_tokens"]?.jsonPrimitive?.intOrNull?.let { agent.maxTokens = it }
            obj["expand_steps"]?.jsonPrimitive?.booleanOrNull?.let { prefs.edit().putBoolean("expand_steps", it).apply() }
            obj["fold_every"]?.jsonPrimitive?.intOrNull?.let { prefs.edit().putInt("fold_every", it).apply() }
            obj["auto_collapse"]?.jsonPrimitive?.booleanOrNull?.let { prefs.edit().putBoolean("auto_collapse", it).apply() }
            // Records whether any web-search setting was written, so the agent is synced once
            // after all of them are saved.
            var webChanged = false
            obj.str("web_mode")?.let {
                // Any value other than "api" is stored as "device".
                prefs.edit().putString("web_mode", if (it == "api") "api" else "device").apply()
                webChanged = true
            }
            obj.str("web_api_style")?.let {
                // Unknown styles fall back to "deepseek"; for example "openai" is stored as
                // "deepseek".
                val style = when (it) { "qwen" -> "qwen"; "custom" -> "custom"; else -> "deepseek" }
                prefs.edit().putString("web_api_style", style).apply()
                webChanged = true
            }
            obj.str("web_search_strategy")?.let {
                // Any strategy outside turbo, max and agent is stored as "turbo".
                val strategy = if (it in setOf("turbo", "max", "agent")) it else "turbo"
                prefs.edit().putString("web_search_strategy", strategy).apply()
                webChanged = true
            }
            obj.str("web_api_base")?.let {
                prefs.edit().putString("web_api_base", it.trim()).apply()
                webChanged = true
            }
            obj.str("web_api_key")?.let {
                prefs.edit().putString("web_api_key", it.trim()).apply()
                webChanged = true
            }
            // syncWebConfig runs after every prefs write above, so the agent reads the final
            // values, and it also runs when only the main API key was sent.
            if (webChanged || obj.str("apikey") != null) agent.syncWebConfig()
            buildJsonObject { put("ok", true); put("deep_think", agent.deepThink) }
        }) }

        get("/api/conversations") { call.respond(buildJsonObject { put("conversations", buildJsonArray { conversations.forEach { add(it) } }) }) }

        // Always answers with the single session id "agent".
        post("/api/conversation/switch") { call.respond(buildJsonObject { put("session_id", "agent") }) }

        // —— 对话历史 ——
        get("/api/history") { call.respondText(jsonFmt.encodeToString(JsonArray.serializer(), JsonArray(history.all().toList())), ContentType.Application.Json) }
        post("/api/history/add") { call.respond(run {
            val obj = call.safeObj()
            // The title is cut to 40 characters and defaults to "对话".
            val title = (obj.str("title") ?: "对话").take(40)
            val messages = obj["messages"] ?: JsonArray(emptyList())
            // A missing messages key becomes an empty array and is refused like an explicit []; a
            // non-array value is passed on. The id is read as a double and then a long, so
            // "1700000000000" and "1700000000000.0" give the same id, and a non-numeric id counts
            // as none.
            if (messages is JsonArray && messages.isEmpty()) buildJsonObject { put("ok", false); put("error", "空对话") }
            else {
                // 带 id 就交给 history 更新同一条。
                val updated = history.add(obj["id"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.toLong(), title, messages)
                buildJsonObject { put("ok", true); put("updated", updated) }
            }
        }) }
        post("/api/history/clear") { call.respond(run { history.clear(); buildJsonObject { put("ok", true) } }) }
        // 删除指定的几条(多选删除用)
        post("/api/history/delete") { call.respond(run {
            // Ids are compared as strings; when the ids key is missing, the set is empty and
            // nothing is deleted.
            val ids = call.safeObj()["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            history.deleteByIds(ids)
            buildJsonObject { put("ok", true) }
        }) }
        get("/api/inject/status") { call.respond(buildJsonObject { put("ok", true) }) }
        post("/api/inject/clear") { call.respond(buildJsonObject { put("ok", true) }) }

        // ===== 安卓设备侧常用 =====
        get("/api/android/status") { call.respond(buildJsonObject {
            put("projecting", capture.isProjecting); put("project_error", capture.lastError ?: "")
            // Reports whether capture, the accessibility service and the user-granted storage tree
            // are available, together with the agent settings that the web page shows.
            put("accessibility", AgentAccessibilityService.isEnabled()); put("has_user_tree", storage.hasUserTree())
            put("user_dirs", buildJsonArray { storage.listRoots().forEach { add(JsonPrimitive(it.name)) } })
            put("configured", agent.isConfigured()); put("base_url", agent.baseUrl); put("model", agent.modelName)
            put("apikey_set", agent.isConfigured()); put("device", info.deviceSummary().replace('\n', ' '))
            put("workspace", storage.workspaceSummary().replace('\n', ' '))
        }) }
        // Any exception from the accessibility dump becomes ok:false with its message, or
        // "tree_error" when it has none.
        post("/api/android/tree") { call.respond(runCatching { buildJsonObject { put("ok", true); put("text", AgentAccessibilityService.dumpText()) } }.getOrElse { buildJsonObject { put("ok", false); put("error", it.message ?: "tree_error") } }) }
        post("/api/android/prompt") { call.respond(buildJsonObject { put("prompt", SystemPrompt.build(storage, capture, memory)) }) }
        post("/api/tts") { call.respond(run {
            // Stopping happens only when "stop" is literally JSON true; otherwise the text is
            // spoken, and an empty string is spoken when text is absent.
            val obj = call.safeObj(); val stop = obj["stop"]?.jsonPrimitive?.booleanOrNull == true
            val r = if (stop) speaker.stop() else speaker.speak(obj.str("text") ?: "")
            // ok is false only when the speaker's result starts with "ERROR".
            buildJsonObject { put("ok", !r.startsWith("ERROR")); put("result", r) }
        }) }
        post("/api/asr/start") { call.respond(buildJsonObject { put("ok", true); put("result", "ASR_NATIVE") }) }
        post("/api/asr/stop") { call.respond(buildJsonObject { put("ok", true); put("result", "") }) }

        // —— 上传：浏览器选的文件存到上传目录，回真实路径 ——
        post("/api/upload") {
            // 上传失败只记日志，仍回 ok 和已存下的文件列表。
            val uploaded = mutableListOf<JsonElement>()
            // Parts go straight to disk as they arrive, so a failure part-way stops the later
            // parts, while the reply still lists the files saved before it.
            runCatching {
                call.receiveMultipart().forEachPart { part ->
                    if (part is PartData.FileItem) {
                        val orig = part.originalFileName ?: "upload.bin"
                        // Keeps only letters and digits of the extension: "photo.JP-G" gives
                        // "JPG". A name with no dot, or one ending in a dot such as "archive.",
                        // gives "bin".
                        val ext = orig.substringAfterLast('.', "bin").filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
                        // uploaded.size acts as a per-request counter, so two files saved in the
                        // same millisecond still get different names, such as up-<ms>-0.jpg and
                        // up-<ms>-1.png.
                        val stored = File(uploadDir, "up-${System.currentTimeMillis()}-${uploaded.size}.$ext")
                        stored.outputStream().use { out -> part.provider().toInputStream().copyTo(out) }
                        uploaded += buildJsonObject { put("name", orig); put("path", stored.absolutePath) }
                    }
                    // Every part, file or not, is disposed after it is handled, which releases its
                    // resources.
                    part.dispose()
                }
            }.onFailure { Log.w(TAG, "upload failed", it) }
            call.respond(buildJsonObject { put("ok", true); put("files", JsonArray(uploaded)) })
        }
        // 剪贴板里有图片 → 存成文件回路径(粘贴图片)。
        post("/api/paste-image") { call.respond(run {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is used; a text-only clip has no URI and gets the "no
            // image" error.
            val uri = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            if (uri == null) buildJsonObject { put("ok", false); put("error", "剪贴板里没有图片") }
            else {
                val f = File(uploadDir, "paste-${System.currentTimeMillis()}.png")
                // done is true only if the stream opened and at least one byte was written; a null
                // stream or an I/O error both give false.
                val done = runCatching { ctx.contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { o -> i.copyTo(o) }; f.length() > 0 } ?: false }.getOrDefault(false)
                if (done) buildJsonObject { put("ok", true); put("path", f.absolutePath); put("name", f.name) }
                else buildJsonObject { put("ok", false); put("error", "读取剪贴板图片失败") }
            }
        }) }

        // —— 定时任务 ——
        post("/api/schedule") { call.respond(run {
            val obj = call.safeObj()
            val item = buildJsonObject {
                // The id is the creation time in milliseconds as a string; the toggle, run and
                // delete routes match items on it.
                put("id", System.currentTimeMillis().toString())
                put("title", obj.str("title") ?: "未命名日程")
                put("task_prompt", obj.str("task_prompt") ?: "")
                // The condition object is stored as sent; without one, a time condition with an
                // empty "when" is used.
                put("condition", obj["condition"] ?: buildJsonObject { put("type", "time"); put("when", "") })
                put("status", "pending")
                put("clarified", true)
                put("created", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            // The alarm is rescheduled right after the list is saved, and the full list is
            // returned so the page can redraw.
            schedule.mutate { it.add(item) }; armSchedule()
            buildJsonObject { put("ok", true); put("item", item); put("items", JsonArray(schedule.all().toList())) }
        }) }
        // —— 长期记忆(人工编辑:单条) ——
        post("/api/memory") { call.respond(run {
            // An unknown or missing action changes nothing, but the current entries are still
            // returned.
            val obj = call.safeObj(); val action = obj.str("action") ?: ""
            when (action) {
                "delete" -> { val text = obj.str("text") ?: ""; memory.mutate { it.removeAll { l -> l == text } } }
                "edit" -> { val oldT = obj.str("old_text") ?: ""; val newT = obj.str("text") ?: ""
                    // Replaces the entry in place when old_text is found. Otherwise it appends
                    // text unless that is already present: editing "a"→"b" with ["x"] gives
                    // ["x","b"].
                    memory.mutate { lines -> val i = lines.indexOf(oldT); if (i >= 0) lines[i] = newT else if (newT !in lines) lines.add(newT) } }
                "add" -> { val text = obj.str("text") ?: ""
                    // Blank text is skipped; unlike edit, add does not check for duplicates.
                    if (text.isNotBlank()) memory.mutate { it.add(text) } }
                "clear" -> memory.replaceAll(emptyList())
            }
            buildJsonObject { put("ok", true); put("items", buildJsonArray { memory.entries().forEach { add(it) } }) }
        }) }
        // —— AI 自动取标题 ——
        post("/api/title") { call.respond(run {
            // messages that are not an array give an empty conversation. Each line becomes "role:
            // text", with text cut to 200 characters.
            val msgs = (call.safeObj()["messages"] as? JsonArray)?.toList() ?: emptyList()
            val convo = msgs.joinToString("\n") { m -> val o = m as? JsonObject; "${(o?.str("role") ?: "")}: ${(o?.str("text") ?: "").take(200)}" }
            // Any model failure gives an empty reply, and so an empty title.
            val reply = runCatching { agent.oneShot("按用户和助手的对话给它起一个 8 字以内的短标题(中文,作名词短语,不要引号、句号、'关于'等介词开头),只输出标题", convo) }.getOrElse { "" }
            // Strips surrounding quotes, brackets, full stops and spaces, then keeps 20
            // characters: "「周末购物清单」。" becomes "周末购物清单".
            val title = reply.trim().trim('"', '\'', '“', '”', '「', '」', '。', '.', ' ').take(20)
            buildJsonObject { put("title", title) }
        }) }

        get("/api/schedule") { call.respond(buildJsonObject { put("items", JsonArray(schedule.all().toList())) }) }
        delete("/api/schedule/{id}") { call.respond(run {
            // Removes every item whose id matches and saves the rest, then re-arms the alarm so a
            // deleted item is not scheduled.
            val id = call.parameters["id"] ?: ""; schedule.replaceAll(schedule.all().filterNot { it.str("id") == id }); armSchedule()
            buildJsonObject { put("ok", true); put("items", JsonArray(schedule.all().toList())) }
        }) }
        post("/api/schedule/{id}/toggle") { call.respond(run {
            val id = call.parameters["id"] ?: ""
            schedule.mutate { list -> list.indexOfFirst { it.str("id") == id }.takeIf { it >= 0 }?.let { i ->
                val o = list[i]; val done = o.str("status") == "done"
                // Rebuilds the item with every key except status, then appends the flipped status:
                // "done" becomes "pending", and "pending" or any other status becomes "done".
                list[i] = buildJsonObject { o.forEach { (k, v) -> if (k != "status") put(k, v) }; put("status", if (done) "pending" else "done") }
            } }
            armSchedule()
            buildJsonObject { put("ok", true); put("items", JsonArray(schedule.all().toList())) }
        }) }
        // 立刻执行一次这条日程的任务内容。
        post("/api/schedule/{id}/run") { call.respond(run {
            val id = call.parameters["id"] ?: ""
            // The run happens inside the request, so the reply waits for the whole agent turn and
            // carries the trimmed result.
            val item = schedule.all().find { it.str("id") == id }
            if (item == null) buildJsonObject { put("ok", false); put("error", "找不到该日程") }
            else {
                val prompt = item.str("task_prompt") ?: ""
                if (prompt.isBlank()) buildJsonObject { put("ok", false); put("error", "这条日程没有任务内容") }
                else buildJsonObject { put("ok", true); put("result", runScheduleItem(id, prompt)) }
            }
        }) }

        // —— 收藏 ——
        get("/api/favorites") { call.respondText(jsonFmt.encodeToString(JsonArray.serializer(), JsonArray(favorites.all().toList())), ContentType.Application.Json) }

        // 收藏一条
        post("/api/favorites") { saveFavorite(this@ApiServer) }

        // 删除收藏（多选删除用）
        post("/api/favorites/delete") { call.respond(run {
            val drop = call.safeObj()["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            // Keeps every favorite whose id is not in the posted set; a missing ids key keeps them
            // all.
            favorites.replaceAll(favorites.all().filterNot { it.str("id") in drop })
            buildJsonObject { put("ok", true) }
        }) }

        // —— 兼容占位 ——
        get("/api/embed") { call.respond(buildJsonObject { put("ok", false) }) }
        get("/api/title") { call.respond(buildJsonObject { put("ok", false) }) }

        // —— ctx_share 开关 ——
        get("/api/ctx_share") { call.respond(buildJsonObject { put("ctx_share", ctxShare) }) }
        post("/api/ctx_share") { call.respond(run {
            // A missing or non-boolean "on" keeps the current value.
            ctxShare = call.safeObj()["on"]?.jsonPrimitive?.booleanOrNull ?: ctxShare
            buildJsonObject { put("ok", true); put("ctx_share", ctxShare) }
        }) }
        // "系统的AI应用":这里就是 agent 本体。
        get("/api/system-ai-apps") { call.respond(buildJsonObject {
            put("text", "")
            put("apps", buildJsonArray { add(buildJsonObject { put("name", "agent"); put("desc", "这个助手本身:开始一段对话"); put("path", "agent") }) })
        }) }
        // "看见"类能力:返回当前前台应用的简短上下文。
        get("/api/context") { call.respond(run {
            // A failure to read the foreground package leaves it blank, which shows as "未知".
            val fg = runCatching { info.foregroundPackage() }.getOrDefault("")
            val c = buildString { append("当前前台应用："); append(fg.ifBlank { "未知" }); if (!capture.isProjecting) append("（未开启屏幕录制）") }
            buildJsonObject { put("context", c); put("brief", c) }
        }) }
        // 指定模型:模型列表 / apikey 状态 / 切换模型 / 设置 / 删除
        get("/api/aim/models") { call.respond(run { val m = agent.listModels(true); buildJsonObject { put("models", buildJsonArray { m.forEach { add(JsonPrimitive(it)) } }); put("current", agent.modelName); put("enabled", buildJsonArray { agent.getEnabledModels().forEach { add(JsonPrimitive(it)) } }); if (m.isEmpty()) put("error", "无法从 ${agent.baseUrl.ifBlank { "（未填写接口地址）" }} 获取模型列表") } }) }
        // The reply's error field appears only when listModels returns an empty list, and it names
        // the base URL it tried.
        post("/api/aim/models/enabled") { call.respond(run {
            val el = call.safeObj()["models"]
            // Trims the names and drops blank ones; an empty result is saved as well, and the
            // reply then says all models are shown.
            val list = if (el is JsonArray) el.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf { s -> s.isNotBlank() } } else emptyList()
            agent.setEnabledModels(list)
            buildJsonObject { put("ok", true); put("enabled", buildJsonArray { list.forEach { add(JsonPrimitive(it)) } }); put("msg", if (list.isEmpty()) "已显示全部模型" else "已勾选 ${list.size} 个模型") }
        }) }
        post("/api/aim/model/switch") { call.respond(run {
            // A missing or blank model is refused, and modelName stays unchanged.
            val model = call.safeObj()["model"]?.jsonPrimitive?.contentOrNull
            if (model.isNullOrBlank()) buildJsonObject { put("ok", false); put("error", "缺少 model") }
            else { agent.modelName = model; buildJsonObject { put("ok", true); put("msg", "已切换到 $model") } }
        }) }
        get("/api/aim/apikeys") { call.respond(buildJsonObject { put("keys", aimKeys()) }) }
        post("/api/aim/apikey") { call.respond(run {
            // A blank key is refused; otherwise the key replaces agent.apiKey and the masked list
            // is returned.
            val key = call.safeObj()["key"]?.jsonPrimitive?.contentOrNull
            if (key.isNullOrBlank()) buildJsonObject { put("ok", false); put("error", "缺少 key") }
            else { agent.apiKey = key; buildJsonObject { put("ok", true); put("msg", "已保存"); put("keys", aimKeys()) } }
        }) }
        // Clears the one stored key, so the aimKeys list in the reply is empty, because aimKeys
        // skips a blank key.
        delete("/api/aim/apikey/{provider}") { call.respond(run { agent.apiKey = ""; buildJsonObject { put("ok", true); put("msg", "已删除"); put("keys", aimKeys()) } }) }
        // 开新会话
        post("/api/conversation/switch-session") { call.respond(run {
            buildJsonObject { put("ok", true); put("session_id", "agent") }
        }) }
        // 长期记忆：查看（按类别拆开）/ 整理频率 / 让模型把现有记忆和最近对话整理一遍后整体写回。
        get("/api/memory") {
            // Entries are read once, and each bucket is derived from this same list, so the counts
            // and the groups match.
            val entries = memory.entries()
            // 取出某一类的条目正文
            fun of(list: List<String>, bucket: MemoryStore.Bucket): List<String> =
                list.filter { MemoryStore.bucketOf(it) == bucket }.map { MemoryStore.bodyOf(it) }
            val notes = of(entries, MemoryStore.Bucket.NOTE)
            // "items" is always an empty array. profession takes only the first PROFESSION entry,
            // and notes joins all NOTE bodies with newlines.
            call.respond(buildJsonObject {
                put("items", buildJsonArray {})
                put("interval", memInterval)
                put("ctx_minutes", ctxMinutes)
                put("updated_at", memoryUpdatedAt())
                put("count", entries.size)
                put("entries", buildJsonArray { entries.forEach { add(JsonPrimitive(it)) } })
                put("memory", buildJsonObject {
                    put("habits", buildJsonArray { of(entries, MemoryStore.Bucket.HABIT).forEach { add(JsonPrimitive(it)) } })
                    put("profession", of(entries, MemoryStore.Bucket.PROFESSION).firstOrNull() ?: "")
                    put("common_apps", buildJsonArray { of(entries, MemoryStore.Bucket.APP).forEach { add(JsonPrimitive(it)) } })
                    put("notes", notes.joinToString("\n"))
                    put("updated_at", memoryUpdatedAt()) })
            })
        }
        post("/api/memory/interval") { call.respond(run {
            // Any string is accepted as the interval, and a missing one gives "off". It is kept
            // only in this field.
            val obj = call.safeObj(); memInterval = obj["interval"]?.jsonPrimitive?.contentOrNull ?: "off"
            buildJsonObject { put("ok", true); put("interval", memInterval) }
        }) }
        post("/api/memory/update") { call.respond(run {
            // Nothing is sent to the model until the agent is configured; the reply then carries
            // configProblem() or a default message.
            if (!agent.isConfigured()) {
                buildJsonObject { put("ok", false); put("stubbed", true); put("error", agent.configProblem() ?: "模型尚未配置") }
            } else {
                // 读不到现有记忆时不让模型从零重写，免得整体覆盖掉已存的条目。
                val cur = (memory.rawOrNull() ?: return@run buildJsonObject {
                    put("ok", false); put("saved", false); put("error", "读取记忆失败：${memory.lastError}") }).ifBlank { "（暂无）" }
                // Uses the last 60 conversation summaries, one "time  prompt" line each, as the
                // model's view of recent activity.
                val convo = conversations.takeLast(60).joinToString("\n") { "${it.str("time") ?: ""}  ${it.str("prompt") ?: ""}" }
                val user = "现有记忆：\n$cur\n\n最近对话记录：\n${convo.ifBlank { "(无)" }}\n\n请输出整理后的记忆条目。"
                val reply = agent.oneShot(MEMORY_SYSTEM, user)
                // A reply that yields no entries writes nothing, so the existing memory stays as
                // it was.
                val lines = parseMemoryEntries(reply)
                if (lines.isEmpty()) {
                    buildJsonObject { put("ok", false); put("saved", false); put("error", "模型没有返回可用的记忆条目") }
                } else {
                    // The parsed lines replace the whole store, so entries the model left out are
                    // dropped.
                    memory.replaceAll(lines)
                    buildJsonObject { put("ok", true); put("saved", true); put("count", lines.size) }
                }
            }
        }) }
    }

    /** 只追加的收藏写法；POST /api/favorites 交给更完整的 saveFavorite（按 id 覆盖、上限 500）。 */
    @Suppress("unused")
    private suspend fun RoutingContext.addFavorite() { call.respond(run {
        val obj = call.safeObj()
        val item = buildJsonObject {
            // The id is the current time in milliseconds as a string, and the creation stamp has
            // minute precision.
            put("id", System.currentTimeMillis().toString())
            put("type", obj.str("type") ?: "text"); put("content", obj.str("content") ?: "")
            put("summary", obj.str("summary") ?: ""); put("source", obj.str("source") ?: "")
            put("created", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
        }
        favorites.mutate { it.add(item) }
        buildJsonObject { put("ok", true); put("id", item.str("id")); put("item", item); put("favorites", JsonArray(favorites.all().toList())) }
    }) }

    /**
     * Keeps only the last path segment, splitting on both / and \: "a\\b/report.pdf" becomes
     * "report.pdf". An empty name, "." or ".." is rejected with IllegalArgumentException.
     */
    private fun uniqueDest(name: String): File {
        val fileName = name.substringAfterLast('/').substringAfterLast('\\')
        require(fileName.isNotEmpty() && fileName != "." && fileName != "..") {
            "Invalid file name"
        }
        val base = fileName.substringBeforeLast('.', fileName)
        val ext = if (fileName.contains('.')) "." + fileName.substringAfterLast('.') else ""
        var f = File(uploadDir, fileName)
        var i = 1
        // Numbers the base name until a free file is found: report.pdf, then report_1.pdf,
        // report_2.pdf. A name without a dot gets no extension, as in notes_1.
        while (f.exists()) { f = File(uploadDir, "${base}_$i$ext"); i++ }
        // The canonical check requires the chosen file to sit directly inside uploadDir.
        require(f.canonicalFile.parentFile == uploadDir.canonicalFile) { "Invalid file name" }
        return f
    }

    /**
     * Lists at most one entry, because the agent holds a single key. Keys longer than 10
     * characters show their first and last four: "sk-abcdef123456" gives "sk-a…3456". Shorter keys
     * show only "••••".
     */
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

    /**
     * Formats the memory file's modification time to the minute; a missing file or any error gives
     * an empty string.
     */
    private fun memoryUpdatedAt(): String =
            runCatching {
                        if (memory.file.isFile)
                                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                        .format(Date(memory.file.lastModified()))
                        else ""
                    }
                    .getOrDefault("")

    /**
     * Tries three readings of the model reply in turn: a JSON array of strings, then "- " or "* "
     * bullet lines, then plain lines. Each fallback is used only when the earlier reading yields
     * nothing.
     */
    internal fun parseMemoryEntries(reply: String): List<String> {
        // Uses only the first fenced block tagged json, markdown, md or untagged, and otherwise
        // the whole reply.
        val jsonText =
                Regex("```(?:json|markdown|md)?\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)
                        .find(reply)
                        ?.groupValues
                        ?.get(1)
                        ?.trim()
                        ?: reply
        // An array holding objects makes jsonPrimitive throw, which abandons the JSON reading
        // entirely; blank strings are filtered out.
        runCatching {
            val entries =
                    jsonFmt
                            .parseToJsonElement(jsonText)
                            .jsonArray
                            .mapNotNull { it.jsonPrimitive.contentOrNull?.trim() }
                            .filter { it.isNotEmpty() }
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
        // Bullets keep their text after the marker: "- 喜欢喝咖啡" gives "喜欢喝咖啡", and a bullet whose
        // text starts with "#" is dropped.
        if (bullets.isNotEmpty()) return bullets
        // The last fallback keeps non-empty lines that do not start with "#" or "{", and at most
        // 100 of them.
        return jsonText
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("{") }
                .take(100)
    }

    /**
     * Takes the first fenced block if there is one, then slices from its first "{" to its last
     * "}": "结果：{\"a\":1} 完" gives "{\"a\":1}". Without such a pair the text is returned unchanged.
     */
    private fun extractJson(s: String): String {
        val fenced = Regex("```(?:json)?\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1)?.trim()
        val body = fenced ?: s
        val a = body.indexOf('{')
        val b = body.lastIndexOf('}')
        return if (a >= 0 && b > a) body.substring(a, b + 1) else body
    }

    // 读取请求中的对话，在后台任务中运行一轮 Agent，并把输出流式写回。
    private suspend fun RoutingContext.chat() {
        // The body may carry origin and messages; a missing or invalid body gives an empty object,
        // which means a "page" turn with no messages.
        val body = call.safeObj()
        // mini：在服务端持有的转写之后接上本次消息；其他 origin（page）：以请求中的 messages 重置转写。
        val origin = body["origin"]?.jsonPrimitive?.contentOrNull ?: "page"
        val msgs = body["messages"]?.jsonArray
        // A message is kept only when both role and content are primitive values; a missing
        // messages key gives no turns.
        val turns: List<Pair<String, String>> = if (msgs != null) {
            msgs.mapNotNull { m ->
                val mo = m.jsonObject
                val r = mo.str("role")
                val c = mo.str("content")
                if (r != null && c != null) r to c else null
            }
        } else emptyList()
        val history: List<Pair<String, String>>
        if (origin == "mini") {
            // The stored transcript comes first: stored [user:a, assistant:b] plus sent [user:c]
            // gives a three-turn history.
            history = transcriptTurns() + turns
        } else {
            // Page requests overwrite the transcript with the sent turns. transcriptSeq keeps
            // counting, so pollers receive the rewritten entries as new ones.
            transcriptReset(turns, origin)
            history = turns
        }
        // lastUser is the content of the last user turn, or empty when there is none. It drives
        // the conversation summary, the attachments and the notification text.
        val lastUser = history.lastOrNull { it.first == "user" }?.second ?: ""
        // Only mini appends the user message here, because for page it was already written by
        // transcriptReset.
        if (origin == "mini") transcriptAppend("user", lastUser, origin)
        // 记录本次会话的摘要。
        conversations.add(buildJsonObject {
            // The prompt is cut to 60 characters. These summaries feed /api/conversations and the
            // memory update prompt.
            put("num", convSeq++)
            put("mode", "agent")
            put("engine", "android")
            put("time", SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date()))
            put("prompt", lastUser.take(60))
        })
        // 任务在 scope 中运行，输出增量推入 channel，由响应流式写回。
        val ch = Channel<String>(Channel.BUFFERED)
        // Attachment paths are taken from the text of the last user message.
        val attached = Attachments.pathsIn(lastUser)
        notifier?.start("正在处理：" + lastUser.take(40))
        // The turn runs in the IO scope rather than in the request, so streaming the response and
        // running the agent proceed side by side.
        val job = scope.launch {
            var ok = true
            var err = ""
            var finishMessage = "任务已完成"
            // Per-turn state is reset inside the job before the agent starts, so pollers see an
            // empty step, an empty step list and empty partial text for the new turn.
            stopRequested.set(false); currentStep = ""; synchronized(recentSteps) { recentSteps.clear() }
            synchronized(turnRaw) { turnRaw.setLength(0) }
            OverlayService.autoShow(ctx)
            StatusNotifier.running(ctx, "正在思考…")
            try {
                // runTurn takes a step callback and a text-chunk callback; the steps feed the
                // notifications and /api/turn/state, and the chunks feed turnRaw and the stream.
                agent.runTurn(history, attached, {
                    currentStep = it
                    StatusNotifier.running(ctx, it)
                    synchronized(recentSteps) {
                        recentSteps.add(it)
                        // Keeps the 8 newest steps: adding a ninth drops the oldest.
                        while (recentSteps.size > 8) recentSteps.removeAt(0)
                    }
                    notifier?.step(it)
                }, { c ->
                    synchronized(turnRaw) { if (turnRaw.length < 300_000) turnRaw.append(c) }
                    // trySend never suspends, so the agent callback is never held up by a slow
                    // reader.
                    ch.trySend(c)
                })
                if (stopRequested.get()) finishMessage = "已按你的要求停止"
                // The final answer goes into the transcript for both origins, trimmed and skipped
                // if blank.
                transcriptAppend("assistant", agent.lastAnswer, origin)
            } catch (e: Throwable) {
                Log.e(TAG, "agent turn failed", e)
                ok = false; err = e.message ?: e.javaClass.simpleName
                finishMessage = "出错：$err"
                // The error is also written into the stream, so the client sees why the turn
                // failed.
                ch.trySend("\n**执行失败**：$err\n")
            } finally {
                // Closing the channel ends the writer's for loop, which lets the response
                // complete.
                ch.close()
                currentStep = ""
                StatusNotifier.finish(ctx, ok)
                // turnSeq is bumped only after turnFailed and turnError are set here, in the same
                // block, together with the status notifications.
                turnSeq++; turnFailed = !ok; turnError = err
                notifier?.finish(ok, finishMessage)
                // 仅在成功、未被停止、开启自动返回、Agent 需要返回且界面不可见时把应用带回前台。
                val appCtx = ctx.applicationContext as? App
                val focusWant = agent.shouldReturnToApp()
                val stoppedByUser = stopRequested.get()
                val autoReturn = shouldAutoReturn()
                val uiVisible = appCtx?.uiVisible
                Log.i(TAG, "focus: ok=$ok stopped=$stoppedByUser autoReturn=$autoReturn want=$focusWant uiVisible=$uiVisible ${agent.focusDebug()}")
                // Comes back to the front only when the turn succeeded, was not stopped,
                // auto_return is on, the agent asked for it, the context is the App and the UI is
                // hidden.
                if (ok && !stopRequested.get() && shouldAutoReturn() && focusWant && appCtx != null && !appCtx.uiVisible) {
                    notifier?.bringToFront()
                }
            }
        }
        // Each piece is flushed as soon as it arrives, so the client sees the reply grow. A write
        // failure, such as a closed connection, cancels the job.
        call.respondTextWriter(ContentType.Text.Plain.withCharset(Charsets.UTF_8)) {
            try {
                for (piece in ch) { write(piece); flush() }
            } catch (_: Exception) {
                // 流中断（客户端离开）：取消异步任务，避免在已死连接上空耗。
                job.cancel(kotlinx.coroutines.CancellationException("stream aborted"))
            }
        }
        // Cancels the job once the response has ended, so the turn is not left running after its
        // response.
        job.cancel()
    }

    // 单项执行：用存的提示词执行 agent 一轮，把精简结果（前 200 字）写回存储，
    // 并打 last_run_day（防当天重复触发）。
    private suspend fun runScheduleItem(id: String, prompt: String, onFailure: () -> Unit = {}): String {
        // Collects every emitted text piece into trace; a failure appends "执行出错：" and its message,
        // then calls onFailure.
        val trace = StringBuilder()
        runCatching {
            // The scheduled prompt runs as a single user turn with no earlier history.
            agent.runTurn(listOf("user" to prompt)) { ev ->
                // 以 "{" 开头的结构化事件行不计入结果
                if (!ev.trimStart().startsWith("{")) {
                    trace.append(ev)
                }
            }
        }.onFailure { trace.append("执行出错：").append(it.message); onFailure() }
        // The stored result is the trimmed trace cut to 200 characters, and the same text is
        // returned to the caller.
        val result = trace.toString().trim().take(200)
        val now = System.currentTimeMillis()
        // The item is looked up again by id inside mutate, so if it was deleted meanwhile nothing
        // is written but the result is still returned.
        schedule.mutate { arr ->
            val i = arr.indexOfFirst { it.str("id") == id }
            if (i >= 0) {
                val old = arr[i]
                arr[i] = buildJsonObject {
                    for ((k, v) in old) {
                        // Drops the old run fields before writing new ones, so result, ran_at and
                        // last_run_day each appear once.
                        if (k !in setOf("result", "ran_at", "last_run_day")) put(k, v)
                    }
                    put("result", result)
                    put("ran_at", SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(now)))
                    // The day key recorded here is what the ticker passes back to
                    // ScheduleTiming.isDue.
                    put("last_run_day", ScheduleTiming.dayKey(now))
                }
            }
        }
        return result
    }

    // 交给 ScheduleAlarmScheduler 重新预约闹钟；失败忽略。
    private fun armSchedule() {
        // Any exception from rescheduling is swallowed, so a failed alarm setup never fails the
        // route that changed the list.
        runCatching { ScheduleAlarmScheduler.reschedule(ctx) }
    }

    // 日程执行器：每 5 分钟扫一次全表，逐项执行到期项并发通知。
    private fun startScheduleTicker() {
        // The first scan runs right after start(), then one every 5 minutes (300,000 ms); due
        // items run one after another, so a long agent turn delays the rest of the scan.
        scope.launch {
            while (true) {
                runCatching {
                    val now = System.currentTimeMillis()
                    // Items without a last_run_day pass an empty string to isDue.
                    val due = schedule.all().filter {
                        ScheduleTiming.isDue(it, now, it.str("last_run_day").orEmpty())
                    }
                    for (item in due) {
                        val id = item.str("id").orEmpty()
                        val prompt = item.str("task_prompt").orEmpty()
                        // Items lacking an id or a task prompt are skipped without notice.
                        if (id.isBlank() || prompt.isBlank()) continue
                        Log.i(TAG, "schedule firing: ${item.str("title")}")
                        notifier?.start("日程执行中：${item.str("title").orEmpty()}")
                        // runScheduleItem catches agent failures itself and reports them through
                        // onFailure, so the finish notice tells a failed run apart.
                        var ok = true
                        // The onFailure lambda flips ok, so the finish notice reads "执行失败" instead
                        // of "已执行".
                        runScheduleItem(id, prompt) { ok = false }
                        notifier?.finish(ok, "日程「${item.str("title").orEmpty()}」" + if (ok) "已执行" else "执行失败")
                    }
                }.onFailure { Log.w(TAG, "schedule tick failed", it) }
                delay(5 * 60_000L)
            }
        }
    }


    // 追加一条 turn（空白丢弃；超过 200 条时丢最旧）。
    private fun transcriptAppend(role: String, content: String, origin: String) {
        // Content is trimmed before storing: "  hi " is kept as "hi", and blank content adds
        // nothing and uses no seq.
        val clean = content.trim()
        if (clean.isEmpty()) return
        transcript += buildJsonObject {
            put("seq", transcriptSeq.incrementAndGet())
            put("role", role)
            put("content", clean)
            put("origin", origin)
        }
        // Trimming happens under the lock after the add, so the 201st entry pushes out the oldest
        // one, which has the lowest seq.
        synchronized(transcript) { while (transcript.size > 200) transcript.removeAt(0) }
    }

    // 整段替换：清空后按序重写为给定 turns，origin 统一。
    private fun transcriptReset(turns: List<Pair<String, String>>, origin: String) {
        // Clears under the lock, then re-adds each turn through transcriptAppend, which gives them
        // fresh seq values and skips blank ones.
        synchronized(transcript) { transcript.clear() }
        for ((role, content) in turns) transcriptAppend(role, content, origin)
    }

    // 转换为 (role, content) 列表，缺字段的条目跳过。
    private fun transcriptTurns(): List<Pair<String, String>> =
        synchronized(transcript) { transcript.toList() }
            .mapNotNull { e -> e.str("role")?.let { r -> e.str("content")?.let { c -> r to c } } }

    /**
     * Defaults to true when the pref has never been set.
     */
    private fun shouldAutoReturn(): Boolean = prefs.getBoolean("auto_return", true)

    // 在守护线程上起 LAN 服务（8732 端口，阻塞到服务退出）。
    private fun startLanServer() {
        Thread({
            runCatching {
                scope.embeddedServer(CIO, port = LAN_PORT, host = "0.0.0.0", parentCoroutineContext = serverFailure) {
                    lanRoutes(this@ApiServer)
                }.start(wait = true)
            }.onFailure { Log.e(TAG, "lan server died", it) }
        }, "lan-server").apply { isDaemon = true }.start()
    }
}
