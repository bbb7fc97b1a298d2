package com.mellelio.android.server

import android.content.Context
import android.util.Log
import com.mellelio.android.App
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.agent.Attachments
import com.mellelio.android.device.OverlayService
import com.mellelio.android.device.StatusNotifier
import io.ktor.http.ContentType
import io.ktor.http.withCharset
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.*

class ApiServer(val ctx: Context) {
    @Volatile private var turnFailed = false
    @Volatile private var turnSeq = 0L
    private val agent = AgentRuntime(ctx)
    private val stopRequested = AtomicBoolean(false)
    private val turnRaw = StringBuilder()
    @Volatile private var currentStep = ""
    private val recentSteps: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var turnError = ""
    private var convSeq = 1
    private val conversations = ArrayList<JsonObject>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 读取请求中的对话，在后台任务中运行一轮 Agent，并把输出流式写回。
    private suspend fun RoutingContext.chat() {
        val body = call.safeObj()
        // mini：在服务端持有的转写之后接上本次消息；其他 origin（page）：以请求中的 messages 重置转写。
        val origin = body["origin"]?.jsonPrimitive?.contentOrNull ?: "page"
        val msgs = body["messages"]?.jsonArray
        val turns: List<Pair<String, String>> = if (msgs != null) {
            // Entries whose role or content is missing or not a string are dropped rather than
            // failing the request.
            msgs.mapNotNull { m ->
                val mo = m.jsonObject
                val r = mo.str("role")
                val c = mo.str("content")
                if (r != null && c != null) r to c else null
            }
        } else emptyList()
        val history: List<Pair<String, String>>
        if (origin == "mini") {
            history = transcriptTurns() + turns
        } else {
            transcriptReset(turns, origin)
            history = turns
        }
        // An empty string when no user turn exists, so the summary, notifier and attachment lookup
        // still get a value.
        val lastUser = history.lastOrNull { it.first == "user" }?.second ?: ""
        // Only mini appends the user message here, because page origins already reset the
        // transcript with it.
        if (origin == "mini") transcriptAppend("user", lastUser, origin)
        // 记录本次会话的摘要。
        conversations.add(buildJsonObject {
            put("num", convSeq++)
            put("mode", "agent")
            put("engine", "android")
            put("time", SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date()))
            put("prompt", lastUser.take(60))
        })
        // 任务在 scope 中运行，输出增量推入 channel，由响应流式写回。
        val ch = Channel<String>(Channel.BUFFERED)
        val attached = Attachments.pathsIn(lastUser)
        val bcast = (ctx.applicationContext as? App)?.notifier
        bcast?.start("正在处理：" + lastUser.take(40))
        val job = scope.launch {
            var ok = true
            var err = ""
            var bcastMsg = "任务已完成"
            // Shared turn state is reset inside the job, so status readers see the previous turn's
            // values until this one starts.
            stopRequested.set(false); currentStep = ""; synchronized(recentSteps) { recentSteps.clear() }
            synchronized(turnRaw) { turnRaw.setLength(0) }
            OverlayService.autoShow(ctx)
            StatusNotifier.running(ctx, "正在思考…")
            try {
                agent.runTurn(history, attached, {
                    currentStep = it
                    StatusNotifier.running(ctx, it)
                    synchronized(recentSteps) {
                        recentSteps.add(it)
                        // Keeps only the 8 most recent steps, dropping the oldest first.
                        while (recentSteps.size > 8) recentSteps.removeAt(0)
                    }
                    bcast?.step(it)
                }, { c ->
                    synchronized(turnRaw) { if (turnRaw.length < 300_000) turnRaw.append(c) }
                    // trySend never suspends the agent; a chunk that does not fit in the buffer is
                    // not delivered.
                    ch.trySend(c)
                })
                if (stopRequested.get()) bcastMsg = "已按你的要求停止"
                transcriptAppend("assistant", agent.lastAnswer, origin)
            } catch (e: Throwable) {
                Log.e("ApiServer", "agent turn failed", e)
                ok = false; err = e.message ?: e.javaClass.simpleName
                bcastMsg = "出错：$err"
                ch.trySend("\n**执行失败**：$err\n")
            } finally {
                // Closing the channel ends the response loop, whether the turn succeeded or
                // failed.
                ch.close()
                currentStep = ""
                StatusNotifier.finish(ctx, ok)
                // turnSeq advances once per finished turn, so a change in it marks a new result
                // with its failure flag and error.
                turnSeq++; turnFailed = !ok; turnError = err
                bcast?.finish(ok, bcastMsg)
                // 仅在成功、未被停止、开启自动返回、Agent 需要返回且界面不可见时把应用带回前台。
                val appCtx = ctx.applicationContext as? App
                val focusWant = agent.shouldReturnToApp()
                val stoppedByUser = stopRequested.get()
                val autoReturn = shouldAutoReturn()
                val uiVisible = appCtx?.uiVisible
                Log.i("ApiServer", "focus: ok=$ok stopped=$stoppedByUser autoReturn=$autoReturn want=$focusWant uiVisible=$uiVisible ${agent.focusDebug()}")
                if (ok && !stopRequested.get() && shouldAutoReturn() && focusWant && appCtx != null && !appCtx.uiVisible) {
                    bcast?.bringToFront()
                }
            }
        }
        respondTextWriter(ContentType.Text.Plain.withCharset(Charsets.UTF_8)) {
            try {
                for (piece in ch) { write(piece); flush() }
            } catch (_: Exception) {
                // 流中断（客户端离开）：取消异步任务，避免在已死连接上空耗。
                job.cancel(kotlinx.coroutines.CancellationException("stream aborted"))
            }
        }
        // The channel is closed or the stream has aborted by now; this keeps the job from
        // outliving the request.
        job.cancel()
    }
}
