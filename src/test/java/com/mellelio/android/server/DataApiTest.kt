/*
 * Covers the data endpoints of the app's HTTP server through the in-process test client:
 * configuration and models, apps and launching, conversations and history, favorites, memory,
 * uploads and status. post and get parse each response as a JSONObject, and list parses it as a
 * JSONArray. chat instead goes through a real server, because its streamed reply is written after
 * the test engine's response returns. withStub starts ProviderStub with key "k", points the config
 * at it before running the block, and stops it afterwards even when the block throws.
 */
package com.mellelio.android.server

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.mellelio.android.App
import com.mellelio.android.agent.WebTools
import com.mellelio.android.http
import com.mellelio.android.withApi
import com.mellelio.android.withServer
import com.mellelio.stub.ProviderStub
import io.ktor.client.request.*
import io.ktor.client.request.forms.*
import io.ktor.client.statement.bodyAsText
import io.ktor.http.*
import io.ktor.server.testing.ApplicationTestBuilder
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataApiTest {
    /**
     * The body defaults to "{}", so endpoints that need no fields still receive valid JSON.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: String = "{}") =
        JSONObject(client.post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())
    private suspend fun ApplicationTestBuilder.get(path: String) = JSONObject(client.get(path).bodyAsText())
    /** A chat turn on a real engine: the test engine's response returns before the stream is written. */
    private fun chat(text: String) = withServer { http("$it/api/chat", """{"messages":[{"role":"user","content":"$text"}]}""") }
    private suspend fun ApplicationTestBuilder.list(path: String) = JSONArray(client.get(path).bodyAsText())
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    private fun JSONArray.field(key: String) = (0 until length()).map { getJSONObject(it).getString(key) }

    /** [block] with the app configured against the provider stand-in. */
    private fun withStub(block: suspend ApplicationTestBuilder.(ProviderStub) -> Unit) {
        val stub = ProviderStub.start(apiKey = "k")
        try {
            withApi {
                post("/api/config", """{"base_url":"${stub.baseUrl}","apikey":"k","model":"stub-model"}""")
                block(stub)
            }
        } finally { stub.stop() }
    }

    @Test
    fun configAndModels() = withStub { stub ->
        post("/api/config", """{"max_tokens":10,"web_mode":"api","web_api_base":" ${stub.webBase} ","deep_think":true}""")
        val cfg = get("/api/config")
        assertEquals(stub.baseUrl, cfg.getString("base_url"))
        assertTrue(cfg.getBoolean("configured") && cfg.getBoolean("deep_think"))
        assertEquals(256, cfg.getInt("max_tokens"))
        assertEquals(stub.webBase, WebTools.base)
        assertEquals("k", WebTools.key) // no web key: the chat key
        // the stand-in's names sit under the hidden key, so the current model stands in
        assertEquals(listOf("stub-model"), get("/api/aim/models").getJSONArray("models").strings())
        // Switching with no model field must fail with an error rather than clear the model.
        assertEquals("缺少 model", post("/api/aim/model/switch").getString("error"))
        post("/api/aim/model/switch", """{"model":"m2"}""")
        // The blank entry is dropped, so only "x" is stored as enabled.
        post("/api/aim/models/enabled", """{"models":["x"," "]}""")
        assertEquals(listOf("x"), get("/api/config").getJSONArray("enabled_models").strings())
        assertEquals(listOf("m2"), get("/api/models").getJSONArray("models").strings())
        val saved = post("/api/aim/apikey", """{"key":"sk-0123456789"}""").getJSONArray("keys")
        // The masked form keeps the first four and last four characters: "sk-0123456789" becomes
        // "sk-0" + "…" + "6789".
        assertEquals("sk-0…6789", saved.getJSONObject(0).getString("masked"))
        assertEquals(0, JSONObject(client.delete("/api/aim/apikey/x").bodyAsText()).getJSONArray("keys").length())
        post("/api/config", """{"model":""}""")
        // With the model cleared, listing models fails, and the error names the configured base
        // URL.
        assertTrue(get("/api/aim/models").getString("error").contains(stub.baseUrl))
    }

    @Test
    fun appsAndContext() = withApi {
        val app = App.instance
        val pkg = "com.example.notes"
        val main = ComponentName(pkg, "$pkg.Main")
        // A package with a launcher activity is installed on the shadow package manager, so
        // /api/launch has an intent to resolve.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertEquals("custom", get("/api/apps").getJSONArray("groups").getJSONObject(0).getString("api_source"))
        // The launch body is the bare package name, not JSON.
        assertTrue(post("/api/launch", pkg).getString("result").startsWith("launched $pkg"))
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
        // A package with no launcher activity gives no_launch_intent instead of starting anything.
        assertTrue(post("/api/launch", "no.such").getString("result").startsWith("no_launch_intent"))
        assertEquals("opened_settings", post("/api/launch-sys").getString("result"))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(post("/api/ctx_share", """{"on":true}""").getBoolean("ctx_share"))
        assertTrue(get("/api/activity").getBoolean("ctx_share"))
        assertEquals("T", post("/api/ctx-tine", """{"title":"T"}""").getString("title"))
        // The context must end with the notice shown when screen recording is off.
        assertTrue(get("/api/context").getString("context").endsWith("（未开启屏幕录制）"))
        assertEquals(listOf("agent"), get("/api/system-ai-apps").getJSONArray("apps").field("name"))
    }

    @Test
    fun conversationsHistoryAndTitle() = withStub {
        // The chat runs on a real server, and its first user message becomes the stored
        // conversation's prompt.
        chat("第一件事")
        assertEquals(listOf("第一件事"), get("/api/conversations").getJSONArray("conversations").field("prompt"))
        // Both the switch path and the -session path must answer with the session id "agent".
        for (p in listOf("", "-session")) assertEquals("agent", post("/api/conversation/switch$p").getString("session_id"))
        assertEquals("空对话", post("/api/history/add", """{"messages":[]}""").getString("error"))
        // Without an id the entry is new, so updated is false; posting again with the id it was
        // given must report updated.
        assertFalse(post("/api/history/add", """{"title":"a","messages":[1]}""").getBoolean("updated"))
        val id = list("/api/history").getJSONObject(0).getLong("id")
        assertTrue(post("/api/history/add", """{"id":$id,"title":"b","messages":[1]}""").getBoolean("updated"))
        // An unknown id such as 7 adds a new entry instead of failing, and the listing then holds
        // c and b.
        post("/api/history/add", """{"id":7,"title":"c","messages":[2]}""")
        assertEquals(listOf("c", "b"), list("/api/history").field("title"))
        // History is persisted to history.json under filesDir, not only kept in memory.
        assertTrue(File(App.instance.filesDir, "history.json").readText().contains("\"b\""))
        // The id is sent as a string in ids even though the listing returned it as a number.
        post("/api/history/delete", """{"ids":["$id"]}""")
        assertEquals(listOf("c"), list("/api/history").field("title"))
        post("/api/history/clear")
        assertEquals(0, list("/api/history").length())
        // the stand-in answers "收到：" + the conversation, cut here to 20 characters
        val title = post("/api/title", """{"messages":[{"role":"user","text":"订一张明天去上海的机票吧"}]}""")
        // The 20 characters are "收到：" (3) + "user: " (6) + the first 11 characters of the text, so
        // the final "吧" is cut.
        assertEquals("收到：user: 订一张明天去上海的机票", title.getString("title"))
    }

    @Test
    fun favorites() = withApi {
        // A favorite without an id is added, so updated is false; its generated id is then used
        // for an update.
        assertFalse(post("/api/favorites", """{"content":"c1","title":"t"}""").getBoolean("updated"))
        val id = list("/api/favorites").getJSONObject(0).getString("id")
        assertTrue(post("/api/favorites", """{"id":"$id","content":"c2"}""").getBoolean("updated"))
        post("/api/favorites", """{"id":"n","content":"c3"}""")
        assertEquals(listOf("c3", "c2"), list("/api/favorites").field("content"))
        post("/api/favorites/delete", """{"ids":["$id"]}""")
        // Deleting the generated id leaves only the entry posted with the id "n".
        assertEquals(listOf("n"), list("/api/favorites").field("id"))
    }

    @Test
    fun memoryEditsBucketsAndModelUpdate() {
        withApi {
            // Updating memory before any base URL is configured must fail with that message.
            assertEquals("还没有填写接口地址（base URL）", post("/api/memory/update").getString("error"))
            // A tag in brackets picks the bucket: [习惯] goes to habits, [职业] to profession, [App]
            // to common_apps, and an untagged line to notes.
            for (t in listOf("[习惯] 早起", "[职业] 工程师", "[App] 微信", "随手记")) post("/api/memory", """{"action":"add","text":"$t"}""")
            post("/api/memory", """{"action":"edit","old_text":"随手记","text":"笔记"}""")
            post("/api/memory", """{"action":"delete","text":"[App] 微信"}""")
            post("/api/memory/interval", """{"interval":"daily"}""")
            val m = get("/api/memory")
            assertEquals("daily", m.getString("interval"))
            // Four adds minus one delete leave 3 entries; the edit replaces "随手记" with "笔记" in
            // place.
            assertEquals(3, m.getInt("count"))
            val b = m.getJSONObject("memory")
            assertEquals(listOf("早起"), b.getJSONArray("habits").strings())
            assertEquals("工程师", b.getString("profession"))
            assertEquals(0, b.getJSONArray("common_apps").length())
            assertEquals("笔记", b.getString("notes"))
            assertEquals(0, post("/api/memory", """{"action":"clear"}""").getJSONArray("items").length())
            // One entry is re-added after the clear, so the model update starts from a non-empty
            // memory.
            post("/api/memory", """{"action":"add","text":"[App] 微信"}""")
        }
        // the stand-in echoes the request, whose bullets are the memory and the prompts' "- " lines
        withStub {
            // The escaped \\n reaches the JSON as a newline escape, so the user message has a
            // second line beginning with "- ".
            chat("记一下\\n- 喜欢猫")
            // The count of 2 is the existing [App] entry plus the "喜欢猫" bullet taken from the chat
            // prompt.
            assertEquals(2, post("/api/memory/update").getInt("count"))
            assertEquals(listOf("[App] 微信", "喜欢猫"), App.instance.memory.entries())
            // Reading /proc/self/mem fails with EIO: the model does not rewrite a memory that could not be read.
            val f = App.instance.memory.file.toPath().also { Files.delete(it); Files.createSymbolicLink(it, Paths.get("/proc/self/mem")) }
            assertFalse(post("/api/memory/update").getBoolean("saved"))
            // The failed update must leave the symlink in place rather than write a new file over
            // it.
            assertTrue(Files.isSymbolicLink(f))
            // Removing the link keeps later reads of the memory file from hitting it.
            Files.delete(f)
        }
    }

    @Test
    fun parseMemoryEntriesReadsJsonBulletsOrLines() {
        val s = App.instance.server
        // A fenced JSON array takes priority: its items are trimmed, the empty one is dropped, and
        // the bullet after the fence is ignored.
        assertEquals(listOf("a", "b"), s.parseMemoryEntries("好的\n```json\n[\"a\", \" b \", \"\"]\n```\n- c"))
        // Without JSON, "-" and "*" bullets are taken, while a heading bullet and an empty bullet
        // are dropped.
        assertEquals(listOf("a", "b"), s.parseMemoryEntries("整理如下：\n- a\n* b\n- # 标题\n-"))
        // Without JSON or bullets, plain lines are used: the heading and the JSON object line are
        // skipped, and "  y  " is trimmed to "y".
        assertEquals(listOf("x", "y"), s.parseMemoryEntries("# 记忆\nx\n{\"k\":1}\n  y  "))
    }

    @Test
    fun uploadStoresEachFile() = withApi {
        val files = JSONObject(client.submitFormWithBinaryData("/api/upload", formData {
            // Two files are posted under one field name, each file's content being its own name;
            // the space in "a b.txt" must survive in the stored name.
            for (n in listOf("a b.txt", "b.txt")) append("f", n.toByteArray(), Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$n\"") })
        }).bodyAsText()).getJSONArray("files")
        assertEquals(listOf("a b.txt", "b.txt"), files.field("name"))
        val stored = files.field("path").map(::File)
        // The second file's parent shows that uploads are stored in filesDir/uploads.
        assertEquals(File(App.instance.filesDir, "uploads"), stored[1].parentFile)
        assertEquals(listOf("a b.txt", "b.txt"), stored.map { it.readText() })
    }

    @Test
    fun statusAndPrompt() = withStub { stub ->
        val st = get("/api/android/status")
        // The config is set, so configured is true, while accessibility is false because no
        // accessibility service is connected.
        assertTrue(st.getBoolean("configured") && !st.getBoolean("accessibility"))
        assertEquals(stub.baseUrl, st.getString("base_url"))
        App.instance.memory.replaceAll(listOf("[职业] 工程师"))
        // The built prompt must list each memory entry on its own line as a "- " bullet.
        assertTrue(post("/api/android/prompt").getString("prompt").contains("\n- [职业] 工程师"))
    }
}
