package com.mellelio.android.server

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.device.ScheduleAlarmScheduler
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiServer(internal val ctx: Context) {

    internal val prefs: SharedPreferences = ctx.getSharedPreferences("server", Context.MODE_PRIVATE)

    private val agent = AgentRuntime(ctx)
    private val schedule = JsonListStore(ctx, "schedule")
    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 单项执行：用存的提示词执行 agent 一轮，把精简结果（前 200 字）写回存储，
    // 并打 last_run_day（防当天重复触发）。
    private suspend fun runScheduleItem(id: String, prompt: String): String {
        val trace = StringBuilder()
        runCatching {
            agent.runTurn(listOf("user" to prompt)) { ev ->
                // 以 "{" 开头的结构化事件行不计入结果
                if (!ev.trimStart().startsWith("{")) {
                    trace.append(ev)
                }
            }
        }.onFailure { trace.append("执行出错：").append(it.message) }
        // An agent failure message is kept as the result, cut to 200 characters like normal
        // output.
        val result = trace.toString().trim().take(200)
        val now = System.currentTimeMillis()
        schedule.mutate { arr ->
            val i = arr.indexOfFirst { it.str("id") == id }
            if (i >= 0) {
                val old = arr[i]
                arr[i] = buildJsonObject {
                    for ((k, v) in old) {
                        // The three rewritten fields are dropped first; all other fields are
                        // carried over.
                        if (k !in setOf("result", "ran_at", "last_run_day")) put(k, v)
                    }
                    put("result", result)
                    put("ran_at", SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(now)))
                    put("last_run_day", ScheduleTiming.dayKey(now))
                }
            }
        }
        return result
    }

    // 交给 ScheduleAlarmScheduler 重新预约闹钟；失败忽略。
    private fun armSchedule() {
        runCatching { ScheduleAlarmScheduler.reschedule(ctx) }
    }

    // 日程执行器：每 5 分钟扫一次全表，逐项执行到期项并发通知。
    private fun startScheduleTicker() {
        scope.launch {
            while (true) {
                runCatching {
                    val now = System.currentTimeMillis()
                    val due = schedule.all().filter {
                        ScheduleTiming.isDue(it, now, it.str("last_run_day").orEmpty())
                    }
                    for (item in due) {
                        val id = item.str("id").orEmpty()
                        val prompt = item.str("task_prompt").orEmpty()
                        // Items skipped here never get last_run_day, so they are checked again on
                        // every tick.
                        if (id.isBlank() || prompt.isBlank()) continue
                        Log.i("ApiServer", "schedule firing: ${item.str("title")}")
                        notifier?.start("日程执行中：${item.str("title").orEmpty()}")
                        // runScheduleItem catches agent failures itself, so finish is reached with
                        // true even when the turn errored.
                        runScheduleItem(id, prompt)
                        notifier?.finish(true, "日程「${item.str("title").orEmpty()}」已执行")
                    }
                }.onFailure { Log.w("ApiServer", "schedule tick failed", it) }
                // The wait starts after all due items have run, so ticks are five minutes plus
                // execution time apart.
                delay(5 * 60_000L)
            }
        }
    }

    // 对话转录：带序号的 turn 列表，上限 200 条。
    private val transcript = Collections.synchronizedList(mutableListOf<JsonObject>())
    private val transcriptSeq = AtomicLong(0)

    // 追加一条 turn（空白丢弃；超过 200 条时丢最旧）。
    private fun transcriptAppend(role: String, content: String, origin: String) {
        val clean = content.trim()
        if (clean.isEmpty()) return
        transcript += buildJsonObject {
            // seq is never reset, so turns rewritten by transcriptReset get new, higher numbers.
            put("seq", transcriptSeq.incrementAndGet())
            put("role", role)
            put("content", clean)
            put("origin", origin)
        }
        // The list locks on itself, so trimming under the same monitor keeps size checks and
        // removals consistent with other users; past 200 the oldest turns go first.
        synchronized(transcript) { while (transcript.size > 200) transcript.removeAt(0) }
    }

    // 整段替换：清空后按序重写为给定 turns，origin 统一。
    private fun transcriptReset(turns: List<Pair<String, String>>, origin: String) {
        synchronized(transcript) { transcript.clear() }
        for ((role, content) in turns) transcriptAppend(role, content, origin)
    }

    // 转换为 (role, content) 列表，缺字段的条目跳过。
    private fun transcriptTurns(): List<Pair<String, String>> =
        synchronized(transcript) { transcript.toList() }
            .mapNotNull { e -> e.str("role")?.let { r -> e.str("content")?.let { c -> r to c } } }

    private fun shouldAutoReturn(): Boolean = prefs.getBoolean("auto_return", true)

    // 在守护线程上起 LAN 服务（8732 端口，阻塞到服务退出）。
    private fun startLanServer() {
        val server = this
        // Daemon, so it never keeps the process alive; start(wait = true) blocks only this thread.
        Thread({
            runCatching {
                embeddedServer(CIO, port = 8732, host = "0.0.0.0") {
                    lanServerModule(server)
                }.start(wait = true)
            }.onFailure { Log.e("ApiServer", "lan server died", it) }
        }, "lan-server").apply { isDaemon = true }.start()
    }
}
