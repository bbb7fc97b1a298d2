/*
 * Exercises the chat side of the app's HTTP server. withApi sends requests through an in-process
 * test client, and withServer gives a running server's base URL. chat() posts to that URL as a
 * page-origin user message and returns the raw streamed reply. The tests cover static content
 * types, an unconfigured turn, a configured turn that runs a tool through ProviderStub, and a
 * stopped turn. Each configured or stopped turn is checked against /api/turn/state (running,
 * failed, seq) and the live transcript.
 */
package com.mellelio.android.server

import com.mellelio.android.App
import com.mellelio.android.http
import com.mellelio.android.withApi
import com.mellelio.android.withServer
import com.mellelio.stub.ProviderStub
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The reply is read whole as text. Lines of it that begin with "{" are JSON events, and the
     * rest is answer text.
     */
    private fun chat(base: String, text: String): String = http("$base/api/chat", JSONObject().put("origin", "page")
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", text))).toString())

    @Test
    fun pageAndAssetsAreServedWithTheirContentTypes() = withApi {
        val index = client.get("/")
        assertEquals(ContentType.Text.Html, index.contentType()?.withoutParameters())
        assertTrue(index.bodyAsText().contains("app.js"))
        assertEquals("javascript", client.get("/app.js").contentType()?.contentSubtype)
        assertEquals(ContentType.Text.CSS, client.get("/style.css").contentType()?.withoutParameters())
        assertTrue(client.get("/mini").bodyAsText().contains("/api/live/transcript"))
        assertEquals(ContentType.Text.Html, client.get("/mini.html").contentType()?.withoutParameters())
        // An unknown asset path must give 404 rather than falling back to the page.
        assertEquals(404, client.get("/nothing.js").status.value)
    }

    @Test
    fun unconfiguredTurnAnswersWithTheConfigurationMessage() = withServer { base ->
        val reply = chat(base, "你好")
        // Without a base URL, key and model, the turn replies with the configuration message and
        // leaves the state neither running nor failed.
        assertTrue(reply, reply.contains("配置未完成"))
        val state = JSONObject(http("$base/api/turn/state"))
        assertFalse(state.getBoolean("running"))
        assertFalse(state.getBoolean("failed"))
    }

    @Test
    fun configuredTurnRunsAToolRoundThroughTheProvider() {
        val stub = ProviderStub.start(apiKey = "k")
        try {
            // A file is written to the workspace first, so listDir has a known entry to report.
            File(App.instance.storage.workspace.apply { mkdirs() }, "notes.txt").writeText("买牛奶")
            withServer { base ->
                http("$base/api/config", """{"base_url":"${stub.baseUrl}","apikey":"k","model":"stub-model"}""")
                // The call lines in the message drive the tool round: listDir on the workspace
                // root, then returnToChinai to end the turn.
                val reply = chat(base, "看看工作区\ncall listDir {\"path\":\".\"}\ncall returnToChinai {\"reason\":\"done\"}")
                val events = reply.lines().filter { it.startsWith("{") }.map { JSONObject(it) }
                // If no event carries the step object, error() fails the test with the whole reply
                // as its message.
                val step = (events.firstOrNull { it.has("") } ?: error(reply)).getJSONObject("")
                assertEquals("listDir", step.getString("tool"))
                assertTrue(step.getString("output"), step.getString("output").contains("notes.txt"))
                // One event must report token usage for the provider call.
                assertTrue(events.any { it.has("aim_usage") })
                assertTrue(reply, reply.contains("工具结果"))
                val transcript = JSONObject(http("$base/api/live/transcript")).getJSONArray("entries")
                // The last transcript entry must be the assistant answer, and it must hold the
                // listDir output.
                val last = transcript.getJSONObject(transcript.length() - 1)
                assertEquals("assistant", last.getString("role"))
                assertTrue(last.getString("content"), last.getString("content").contains("notes.txt"))
                // The stream ends when the turn closes its channel; seq advances just after, so poll for it.
                val deadline = System.currentTimeMillis() + 5_000
                var state = JSONObject(http("$base/api/turn/state"))
                while (state.getInt("seq") != 1 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50); state = JSONObject(http("$base/api/turn/state"))
                }
                // After one completed turn, seq must reach 1 and failed must stay false.
                assertEquals(1, state.getInt("seq"))
                assertFalse(state.getBoolean("failed"))
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun stoppedTurnAddsNoStaleAnswerToTheTranscript() {
        val stub = ProviderStub.start(apiKey = "k")
        try {
            withServer { base ->
                http("$base/api/config", """{"base_url":"${stub.baseUrl}","apikey":"k","model":"stub-model"}""")
                fun lastEntry() = JSONObject(http("$base/api/live/transcript")).getJSONArray("entries").let { it.getJSONObject(it.length() - 1) }
                chat(base, "call remember {\"text\":\"x\"}\ncall returnToChinai {}")
                assertTrue(lastEntry().getString("content").contains("已记住"))

                // The wait tool keeps the turn busy for about two seconds, leaving time to stop
                // it. The chat runs on another thread because its reply ends only when the turn
                // ends.
                val stopped = CompletableFuture.supplyAsync { chat(base, "call wait {\"seconds\":2}\ncall returnToChinai {}") }
                // Polling until the server reports the turn running, or the chat has already
                // returned, makes the stop land mid-turn.
                while (!stopped.isDone && !JSONObject(http("$base/api/turn/state")).getBoolean("running")) Thread.sleep(20)
                http("$base/api/stop", "{}")
                val reply = stopped.get(30, TimeUnit.SECONDS)
                // A stopped turn must never reach returnToChinai, so its tool-result text must be
                // absent.
                assertFalse(reply, reply.contains("工具结果"))
                assertFalse(JSONObject(http("$base/api/turn/state")).getBoolean("running"))
                // The page rewrites the transcript with its messages; a stopped turn with no model text adds no answer.
                assertEquals("user", lastEntry().getString("role"))
            }
        } finally {
            stub.stop()
        }
    }
}
