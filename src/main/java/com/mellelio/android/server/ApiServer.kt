package com.mellelio.android.server

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mellelio.android.App
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.device.DeviceInfo
import com.mellelio.android.device.Ocr
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.device.Speaker
import com.mellelio.android.device.TaskNotifier
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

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
    private var ctxShare = false
    @Volatile private var turnSeq = 0L
    /**
     * Unknown keys in incoming JSON are skipped rather than failing decoding. Fields left at
     * defaults are still written out.
     */
    private val jsonFmt = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val info = DeviceInfo(ctx)
    val ocr = Ocr()
    val prefs: SharedPreferences = ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE)

    // Task notifier held by the application, if the application context is the App.
    private val notifier: TaskNotifier? get() = (ctx.applicationContext as? App)?.notifier

    private val stopRequested = AtomicBoolean(false)
    /**
     * Iterating this list requires holding its lock.
     */
    private val transcript = Collections.synchronizedList(mutableListOf<JsonObject>())
    private val transcriptSeq = AtomicLong(0)
    private val turnRaw = StringBuilder()
    @Volatile private var turnFailed = false
    @Volatile private var turnError = ""
    private var convSeq = 1

    // Memory consolidation interval.
    private var memInterval = "off"
    // Sliding context window, in minutes.
    private var ctxMinutes = 10

    /** Finished conversations. */
    private val conversations = arrayListOf<JsonObject>()

    /** Recent agent steps. */
    private val recentSteps = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var currentStep = ""
    /** Persistent history. */
    private val history = HistoryStore(ctx.filesDir)
    /** Pinned items. */
    val favorites = JsonListStore(ctx.filesDir, "favorites.json")
    /** LAN inbox. */
    val lanInbox = Collections.synchronizedList(mutableListOf<JsonObject>())
    val lanSeq = AtomicLong(0)
    private val uploadDir = File(ctx.filesDir, "uploads").apply { mkdirs() }

    /** Background coroutine scope on the IO dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        startScheduleTicker()
        startLanServer()
        // start(wait = true) blocks, so the server runs on its own thread. Daemon status keeps it
        // from holding the process open.
        Thread({
            try {
                // Bound to loopback only, so the port is reachable solely from this device, not
                // the network.
                embeddedServer(CIO, port = 8731, host = "127.0.0.1") { installRoutes(this@ApiServer) }
                    .start(wait = true)
            } catch (t: Throwable) {
                // Startup failures such as the port already being taken end up here only. start()
                // has already returned by then, so callers never see them.
                Log.e("ApiServer", "server died", t)
            }
        }, "mellelio-http").apply { isDaemon = true }.start()
        // Logged without waiting for the bind, so this line appears even if the server fails to
        // start.
        Log.i("ApiServer", "http server on 127.0.0.1:8731")
    }

}
