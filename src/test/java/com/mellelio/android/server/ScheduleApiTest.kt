/*
 * Runs the schedule endpoints end to end, checking each API call against both the items stored in
 * App.instance.schedule and the alarms held by the shadow AlarmManager. The file also defines
 * call, the JSON-post helper the other server tests use. Running an item goes through a
 * ProviderStub on a free port, so the stored answers follow that stub's echo and tool rules.
 */
package com.mellelio.android.server

import android.app.AlarmManager
import com.mellelio.android.App
import com.mellelio.android.withApi
import com.mellelio.stub.ProviderStub
import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import io.ktor.http.*
import io.ktor.server.testing.ApplicationTestBuilder
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Posts body as JSON and parses the reply as a JSON object. The default {} suits endpoints that
 * take no input, and a reply that is not an object throws.
 */
internal suspend fun ApplicationTestBuilder.call(path: String, body: String = "{}") =
    JSONObject(client.post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())

@RunWith(RobolectricTestRunner::class)
class ScheduleApiTest {
    private val alarms get() = shadowOf(App.instance.getSystemService(AlarmManager::class.java)).scheduledAlarms
    // Turns each stored item into an org.json object through its string form and keys the items by
    // id.
    private fun stored() = App.instance.schedule.all().map { JSONObject(it.toString()) }.associateBy { it.getString("id") }

    @Test
    fun createToggleDeleteKeepTheAlarmOnTheNextTrigger() = withApi {
        // The trigger time is two hours ahead as HH:mm. After 22:00 this wraps to the next day,
        // which nextTriggerAt accounts for in the expected value.
        val at = SimpleDateFormat("HH:mm").format(Date(System.currentTimeMillis() + 2 * 3600_000L))
        val id = call("/api/schedule", """{"title":"喝水","task_prompt":"提醒我","condition":{"type":"time","when":"$at"}}""")
            .getJSONObject("item").getString("id")
        // There must be exactly one alarm, and it must sit on the earliest trigger ScheduleTiming
        // computes from the stored items.
        fun armedOnNext() = assertEquals(
            ScheduleTiming.nextTriggerAt(App.instance.schedule.all(), System.currentTimeMillis()), alarms.single().triggerAtTime)
        armedOnNext()
        assertEquals(setOf(id), stored().keys)
        // A second store opened on schedule.json reads the file itself, which shows the item
        // reached disk.
        assertEquals(1, JsonListStore(App.instance.filesDir, "schedule.json").size())
        assertEquals("喝水", JSONObject(client.get("/api/schedule").bodyAsText()).getJSONArray("items").getJSONObject(0).get("title"))

        // Toggling a pending item marks it done and removes the alarm. Toggling it back re-arms
        // the alarm.
        call("/api/schedule/$id/toggle")
        assertEquals("done", stored().getValue(id).get("status"))
        assertTrue(alarms.isEmpty())
        call("/api/schedule/$id/toggle")
        armedOnNext()

        client.delete("/api/schedule/$id")
        assertTrue(stored().isEmpty() && alarms.isEmpty())
    }

    @Test
    fun runNowStoresTheAnswerWithoutEventLinesCutTo200() {
        // Port 0 picks any free port. The stub is stopped in finally even when an assertion fails.
        val stub = ProviderStub.start(port = 0, apiKey = "k")
        fun item(id: String, prompt: String) = Json.parseToJsonElement(
            """{"id":"$id","task_prompt":"$prompt","condition":{"type":"event"},"status":"pending"}""").jsonObject
        // The three event items cover a tool call, an answer too long to keep whole, and a blank
        // prompt.
        App.instance.schedule.replaceAll(listOf(item("tool", "call returnToChinai {}"), item("long", "字".repeat(300)), item("empty", " ")))
        try { withApi {
            call("/api/config", """{"base_url":"${stub.baseUrl}","apikey":"k","model":"stub-model"}""")
            // The tool round and the usage line come as JSON event lines; only the text is kept.
            val answer = "工具结果：\n[returnToChinai] 好的，结束后回到 MelleLio。"
            assertEquals(answer, call("/api/schedule/tool/run").get("result"))
            val ran = stored().getValue("tool")
            // A run records the result, today's day key and a ran_at timestamp.
            assertEquals(listOf(answer, ScheduleTiming.dayKey(System.currentTimeMillis()), true),
                listOf(ran.get("result"), ran.get("last_run_day"), ran.has("ran_at")))
            // The stub echoes 收到： followed by the 300-character prompt. Both the reply and the
            // stored result keep only the first 200 characters.
            val long = ("收到：" + "字".repeat(300)).take(200)
            assertEquals(long, call("/api/schedule/long/run").get("result"))
            assertEquals(long, stored().getValue("long").get("result"))

            assertEquals("找不到该日程", call("/api/schedule/nope/run").get("error"))
            assertEquals("""{"ok":false,"error":"这条日程没有任务内容"}""", call("/api/schedule/empty/run").toString())
        } } finally { stub.stop() }
    }
}
