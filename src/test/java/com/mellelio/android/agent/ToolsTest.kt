/*
 * Drives each tool family end to end through App's AgentRuntime under Robolectric, with
 * ProviderStub as the model endpoint. Each test calls turn with lines naming a tool and its JSON
 * arguments. It then asserts on the tool outputs, on the emitted text, and on side effects in the
 * workspace, package manager, accessibility service or memory store. setUp points the agent at a
 * fresh ProviderStub, and both setUp and tearDown clear AgentAccessibilityService.instance, so no
 * test sees another test's service.
 */
package com.mellelio.android.agent

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.mellelio.android.App
import com.mellelio.android.device.AgentAccessibilityService
import com.mellelio.stub.ProviderStub
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each tool family run through App's AgentRuntime against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private lateinit var stub: ProviderStub
    /**
     * These properties read App.instance on every access instead of caching it.
     */
    private val app get() = App.instance
    private val agent get() = app.agent
    /**
     * Holds everything the last turn emitted, for assertions and failure messages.
     */
    private var text = ""

    @Before fun setUp() {
        // The same key "k" is given to ProviderStub and to the agent.
        stub = ProviderStub.start(apiKey = "k")
        agent.baseUrl = stub.baseUrl; agent.apiKey = "k"; agent.modelName = "stub-model"
        AgentAccessibilityService.instance = null
    }

    @After fun tearDown() { stub.stop(); AgentAccessibilityService.instance = null }

    /** One turn of `call` lines; returns each tool's output in call order, keeps the emitted text in [text]. */
    private fun turn(vararg calls: String, end: String = "returnToChinai {}"): List<String> {
        // Each call becomes a "call <tool> <json>" line in a single user message, with end always
        // last; the default end is returnToChinai.
        val emitted = StringBuilder()
        runBlocking { agent.runTurn(listOf("user" to (calls.toList() + end).joinToString("\n") { "call $it" })) { emitted.append(it) } }
        text = emitted.toString()
        // An output line is a JSON object whose first value is itself an object. Only objects with
        // a "tool" field count, and their "output" strings are returned in emitted order.
        return text.lines().filter { it.startsWith("{") }.map { JSONObject(it).let { o -> o.get(o.keys().next()) } }
            .filterIsInstance<JSONObject>().filter { it.has("tool") }.map { it.getString("output") }
    }

    private fun ws(path: String) = File(app.storage.workspace, path)

    @Test
    fun fileToolsChangeTheWorkspace() {
        // Trace: out[0] writes and out[1] appends; out[2] reads "hello world"; out[3] makes d/sub;
        // out[4] copies into the existing folder d/sub; out[5] renames d/sub/a.txt to d/sub/c.txt;
        // out[6] lists d; out[7] reads outside the roots; out[8] deletes d/a.txt.
        val out = turn(
            """writeFile {"path":"d/a.txt","content":"hello"}""", """appendFile {"path":"d/a.txt","content":" world"}""",
            """readFile {"path":"d/a.txt"}""", """mkdir {"path":"d/sub"}""", """copyFile {"from":"d/a.txt","to":"d/sub"}""",
            """renameFile {"from":"d/sub/a.txt","to":"c.txt"}""", """listDir {"path":"d"}""",
            """readFile {"path":"/etc/hostname"}""", """deleteFile {"path":"d/a.txt"}""",
        )
        // Passing text as the message prints the whole turn when the count is off.
        assertEquals(text, 9, out.size)
        assertEquals("hello world", out[2])
        assertTrue(out[6], out[6].contains("sub/") && out[6].contains("a.txt"))
        // /etc/hostname is absolute but outside every root, so the read must be refused with
        // ERROR.
        assertTrue(out[7], out[7].startsWith("ERROR"))
        assertFalse(ws("d/a.txt").exists())
        assertFalse(ws("d/sub/a.txt").exists())
        assertEquals("hello world", ws("d/sub/c.txt").readText())
        // The emitted text must also carry a results summary in which each output is prefixed by
        // its tool name.
        assertTrue(text, text.contains("工具结果：") && text.contains("[readFile] hello world"))
        // an image read goes back to the model with the results (takeImages)
        ws("p.png").writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("图片 p.png（3 字节）已附上。", turn("""readFile {"path":"p.png"}""").single())
        // This check relies on ProviderStub answering with this text when an image arrives with
        // the tool results.
        assertTrue(text, text.contains("收到：这是刚才抓到的图像"))
    }

    @Test
    fun webToolsFetchALoopbackPageAndSearchThroughTheProvider() {
        val page = turn("""fetchUrl {"url":"${stub.webBase}/docs/robolectric"}""").single()
        // The fetchUrl output starts with the URL, followed by the page text.
        assertTrue(page, page.startsWith("${stub.webBase}/docs/robolectric") && page.contains("Robolectric 在普通 JVM 上运行"))
        // commit() writes synchronously, so syncWebConfig then reads an api mode whose base and
        // key point at ProviderStub's web endpoint.
        app.getSharedPreferences("mellelio", Context.MODE_PRIVATE).edit()
            .putString("web_mode", "api").putString("web_api_base", stub.webBase).putString("web_api_key", "k").commit()
        agent.syncWebConfig()
        val hits = turn("""webSearch {"query":"Robolectric 测试"}""").single()
        assertTrue(hits, hits.startsWith("1. Robolectric 测试\n   ${stub.webBase}/docs/robolectric"))
    }

    @Test
    fun screenToolsWithoutConsentAndTapWithoutTheServiceSayWhy() {
        // No screen-capture consent was given and no accessibility service is set, so all three
        // calls must fail and say why.
        val (look, zoom, tap) = turn("look {}", """zoomIn {"x":0,"y":0,"width":10,"height":10}""", """tap {"x":1,"y":1}""")
        val err = app.capture.lastError!!
        // look and zoomIn must pass on capture.lastError and mention screen-recording consent; tap
        // must mention accessibility.
        for (o in listOf(look, zoom)) assertTrue(o, o.startsWith("ERROR") && o.contains(err) && o.contains("屏幕录制授权"))
        assertTrue(tap, tap.startsWith("ERROR") && tap.contains("无障碍"))
    }

    @Test
    fun gestureToolsGoThroughTheAccessibilityService() {
        // As the system connects it (onServiceConnected is protected).
        val service = Robolectric.setupService(AgentAccessibilityService::class.java)
        // setAccessible lifts the protected modifier for this one reflective call.
        service.javaClass.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val shadow = shadowOf(service)
        // A single visible node "发送" with bounds 0,0 to 100,60; its center (50,30) is where
        // tapText must tap.
        shadow.setRootInActiveWindow(AccessibilityNodeInfo().apply {
            text = "发送"; isVisibleToUser = true; setBoundsInScreen(Rect(0, 0, 100, 60))
        })
        // The system would report each gesture done; do it as it does, from another thread.
        val running = AtomicBoolean(true)
        // n counts the gestures already completed, so each one is completed exactly once. Polling
        // every 10 ms keeps the tools' waits short.
        val completer = thread {
            var n = 0
            while (running.get()) {
                val g = shadow.gesturesDispatched
                while (n < g.size) g[n++].let { it.callback().onCompleted(it.description()) }
                Thread.sleep(10)
            }
        }
        // The finally block stops and joins the completer even if the turn throws, so the thread
        // never outlives the test.
        val out = try {
            turn("""press {"key":"back"}""", """tap {"x":10,"y":20}""", """swipe {"x1":0,"y1":500,"x2":0,"y2":100}""",
                """tapText {"text":"发送"}""", """tapText {"text":"没有的字"}""")
        } finally { running.set(false); completer.join() }
        // Back is a global action, not a gesture. tap, swipe and the tapText that finds its node
        // make the 3 gestures; the tapText that finds nothing dispatches none.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadow.globalActionsPerformed)
        assertEquals(3, shadow.gesturesDispatched.size)
        assertEquals(listOf("已按 back", "已点击 (10,20)", "已滑动 (0,500)→(0,100)", "已点击「发送」(50,30)"), out.take(4))
        assertTrue(out[4], out[4].startsWith("ERROR: 界面里找不到「没有的字」"))
    }

    @Test
    fun appToolsStartActivities() {
        // A package labelled My Notes, with a launcher activity, is installed so that launchApp
        // can find it by "notes"; "nope" matches nothing.
        val main = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = main.packageName
                applicationInfo = ApplicationInfo().apply { packageName = main.packageName; nonLocalizedLabel = "My Notes" }
            })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val (launched, missing, opened) = turn("""launchApp {"app":"notes"}""", """launchApp {"app":"nope"}""",
            """openUrl {"url":"https://example.com/x"}""")
        assertTrue(launched, launched.startsWith("launched com.example.notes"))
        assertTrue(missing, missing.startsWith("ERROR"))
        assertEquals("opened https://example.com/x", opened)
        // nextStartedActivity gives the newest first
        shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.com/x", it.dataString) }
        // The older of the two starts is the launch of the notes activity.
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun memoryCallAndFocusTools() {
        // wait must really block: at least 300 ms must pass for seconds = 0.3.
        val t0 = System.currentTimeMillis()
        // Ending with stayInCurrentApp makes shouldReturnToApp false. The next turn's default
        // returnToChinai makes it true again, even though answerCall is among that turn's calls.
        val (remembered, status, waited) = turn("""remember {"text":"喜欢绿茶"}""", "callStatus {}", """wait {"seconds":0.3}""",
            end = """stayInCurrentApp {"reason":"看视频"}""")
        assertTrue(System.currentTimeMillis() - t0 >= 300)
        assertEquals("已等待 0.3 秒", waited)
        assertTrue(remembered, app.memory.entries().single().endsWith("喜欢绿茶"))
        // callStatus must return exactly App.calls.summary().
        assertEquals(app.calls.summary(), status)
        assertFalse(agent.shouldReturnToApp())

        val (forgot, answer) = turn("""forget {"keyword":"绿茶"}""", "answerCall {}")
        // forget by keyword reports how many entries it removed, here the single one.
        assertEquals("已删除 1 条记忆", forgot)
        assertEquals(emptyList<String>(), app.memory.entries())
        // answerCall must fail in this setup.
        assertTrue(answer, answer.startsWith("ERROR"))
        assertTrue(agent.shouldReturnToApp())

        // Reading /proc/self/mem fails with EIO, even for root: a file that cannot be read is not rewritten.
        val f = app.memory.file.toPath().also { Files.deleteIfExists(it); Files.createSymbolicLink(it, Paths.get("/proc/self/mem")) }
        val failed = turn("""remember {"text":"x"}""").single()
        // The failure must be reported, and the file must still be the symlink rather than a newly
        // written file.
        assertTrue(failed, failed.startsWith("ERROR: 读取记忆失败") && Files.isSymbolicLink(f))
        // The link is removed so it does not remain for later tests.
        Files.delete(f)
    }

    @Test
    fun sameCallRepeatedInARoundIsAbortedBeforeItRuns() {
        // Six identical calls in one round reach LoopGuard's ABORT, and the round stops before any
        // call runs, leaving no outputs and no memory entries.
        val out = turn(*Array(6) { """remember {"text":"x"}""" })
        assertEquals(emptyList<String>(), out)
        assertTrue(text, text.contains("⚠️") && text.contains("已中止"))
        assertEquals(emptyList<String>(), app.memory.entries())
    }
}
