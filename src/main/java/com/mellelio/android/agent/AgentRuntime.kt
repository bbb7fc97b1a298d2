/*
 * Runs a tool-calling chat loop against an OpenAI-compatible endpoint through langchain4j, with
 * connection settings kept in the "mellelio" SharedPreferences. runTurn turns the history into
 * ChatMessages behind a system prompt and attaches images, then calls the model repeatedly. Each
 * batch of tool calls passes LoopGuard, runs on DeviceTools in ToolScheduler batches and is
 * appended back as tool messages, until the model replies without tools. Output goes through emit
 * as plain text plus JSON lines for thinking, tool runs and token usage. isRunning, lastAnswer and
 * lastActions expose state between turns, and listModels caches the remote model list.
 */
package com.mellelio.android.agent

import android.content.Context
import android.util.Base64
import android.util.Log
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.fs.DocumentReader
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecifications
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.output.FinishReason
import dev.langchain4j.service.tool.DefaultToolExecutor
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val TAG = "AgentRuntime"

/** 返回 Mellelio / 留在当前软件的工具步骤。 */
private val HIDDEN_TOOL_STEPS = setOf("returnToChinai", "stayInCurrentApp")

/**
 * 基于 langchain4j 的自治运行时。模型通过 tool-calling 选择 DeviceTools 中的工具，
 * 本类执行并把结构化结果回传给模型。
 */
class AgentRuntime(
    private val ctx: Context,
    private val storage: Storage,
    private val capture: ScreenCapture,
    private val memory: MemoryStore,
) {

    // Every setting below reads and writes this file; apply() updates the in-memory values at
    // once, so the next getter sees a write immediately.
    private val prefs = ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE)

    /** 同一个 tools 用于展示(ToolSpecifications) 和执行(ToolExecutor)，保证两边一致 */
    private val tools: DeviceTools by lazy { DeviceTools(ctx, capture, storage, memory) }

    // ── 配置 ─────────────────────
    var baseUrl: String
        get() = prefs.getString("base_url", "").orEmpty()
        set(value) = prefs.edit().putString("base_url", value.trim()).apply()
    // The setters trim whitespace before storing, so configProblem's isBlank checks see exactly
    // the value the model builder will use.
    var apiKey: String
        get() = prefs.getString("api_key", "").orEmpty()
        set(value) = prefs.edit().putString("api_key", value.trim()).apply()
    var modelName: String
        get() = prefs.getString("model", "").orEmpty()
        set(value) = prefs.edit().putString("model", value.trim()).apply()

    /** 单次回复的最大输出 token 数，限制在 256..200000 之间。 */
    var maxTokens: Int
        get() = prefs.getInt("max_tokens", DEFAULT_MAX_TOKENS)
        set(value) = prefs.edit().putInt("max_tokens", value.coerceIn(256, 200_000)).apply()

    /** 用户是否开启了深度思考。默认关。 */
    var deepThink: Boolean
        get() = prefs.getBoolean("deep_think", false)
        set(value) = prefs.edit().putBoolean("deep_think", value).apply()

    /** 配置是否完整到可以发起请求 */
    fun isConfigured(): Boolean = configProblem() == null

    /** 当前配置缺什么（给用户看的话）；null = 已配置完整。 */
    fun configProblem(): String? = when {
        // Checked in this order and only the first miss is reported; with both the URL and the
        // model empty, the URL message wins.
        baseUrl.isBlank() -> "还没有填写接口地址（base URL）"
        apiKey.isBlank() -> ""
        modelName.isBlank() -> "还没有选择模型"
        else -> null
    }

    /** 当前接口的服务商短名，如 "openai"/"deepseek" */
    val providerLabel: String get() = runCatching {
        URI(baseUrl).host?.removePrefix("api.")?.substringBefore('.')
    }.getOrNull().orEmpty().ifBlank { "custom" }

    /** 执行一个工具调用：用框架的工具执行器按名字转发到 DeviceTools。 */
    private fun execTool(req: ToolExecutionRequest): String {
        // A new executor is built for each call from the same DeviceTools instance that produced
        // the specs, so the tool name the model sends resolves against the methods it was shown.
        return DefaultToolExecutor(tools, req).execute(req, tools)
    }

    private fun buildModel(): ChatModel {
        // The model is rebuilt for every turn and every oneShot, so changed settings take effect
        // on the next request without a restart.
        val b = OpenAiChatModel.builder()
            .baseUrl(baseUrl).apiKey(apiKey).modelName(modelName)
            .temperature(0.2)  // 任务型执行，低温度
            .maxTokens(maxTokens)
        // 深度思考：仅用户主动开才发；不支持的构建器选项忽略
        if (deepThink) runCatching {
            b.reasoningEffort("high")
            b.returnThinking(true)
        }
        // API 模式 + 千问：由服务端联网搜索
        serverSearchParams()?.let { p -> runCatching { b.customParameters(p) } }
        return b.build()
    }

    /** 是否有一轮对话正在执行。 */
    @Volatile var isRunning: Boolean = false
        private set

    /** 中止当前这个请求。是"软"的：模型正在等的那次响应会自然返回，之后不再发下一轮模型请求。 */
    private val stoppedFlag = AtomicBoolean(false)
    // Only sets the flag. runTurnInner checks it at the top of each loop pass, so an in-flight
    // model call and a tool round that has already started both still complete.
    fun stop() { stoppedFlag.set(true) }

    /** 最近一轮动作/回答是否留下了仍在运行的东西。 */
    val leftSomethingRunning: Boolean get() = KeepFocus.shouldStay(lastActions, lastAnswer)

    /** 本次焦点判决 + 规则层覆盖后的"是否回前台"。 */
    fun shouldReturnToApp(): Boolean =
        resolveReturnFocus(tools.focusDecision, leftSomethingRunning)

    /** 调试用：判决、原因以及规则层看到的状态。 */
    fun focusDebug(): String =
        "decided=${tools.focusDecision} reason=${tools.focusReason.ifBlank { "-" }} media=${leftSomethingRunning}"

    /** 最近一轮模型的最终回答 */
    @Volatile var lastAnswer: String = ""
        private set
    /** 最近一轮的工具调用 (name, arguments) */
    @Volatile private var lastActions: List<Pair<String, String>> = emptyList()

    // True only when web_mode is "api" and web_api_style is "qwen". In that case
    // serverSearchParams adds enable_search, webSearch is removed from the specs and
    // SystemPrompt.build is told so.
    private fun providerSearchesInsideModel(): Boolean =
        prefs.getString("web_mode", "device") == "api" &&
            prefs.getString("web_api_style", "deepseek") == "qwen"

    /** 千问服务端联网参数；策略不是默认的 turbo 时附带 search_options。 */
    private fun serverSearchParams(): Map<String, Any>? {
        if (!providerSearchesInsideModel()) return null
        val params = mutableMapOf<String, Any>("enable_search" to true)
        val strategy = prefs.getString("web_search_strategy", "turbo").orEmpty()
        // A stored strategy s other than "turbo" adds search_options = {search_strategy: s};
        // "turbo" or a blank value sends only enable_search = true.
        if (strategy.isNotBlank() && strategy != "turbo") {
            params["search_options"] = mapOf("search_strategy" to strategy)
        }
        return params
    }

    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /** 启动时把 Web 工具配置从 SharedPreferences 同步进 WebTools。 */
    init {
        // Properties and init blocks run in declaration order, so prefs is already set here;
        // runCatching keeps a failed preference read from aborting construction.
        runCatching { syncWebConfig() }
    }

    /** 把设置页的 Web 配置推给 WebTools（启动/改完设置后调用）。 */
    fun syncWebConfig() {
        // Values are copied into WebTools at call time, so later changes to prefs or apiKey reach
        // WebTools only when this runs again.
        WebTools.mode = prefs.getString("web_mode", "device") ?: "device"
        WebTools.style = prefs.getString("web_api_style", "deepseek") ?: "deepseek"
        WebTools.base = prefs.getString("web_api_base", "") ?: ""
        // 自己填的搜索密钥优先；空则沿用对话的 API Key
        WebTools.key = prefs.getString("web_api_key", "").orEmpty().ifBlank { apiKey }
        WebTools.strategy = prefs.getString("web_search_strategy", "turbo") ?: "turbo"
    }

    companion object {
        /** 输出上限的默认值。 */
        const val DEFAULT_MAX_TOKENS = 16384

        /** 模型没有收尾动作时最多提醒几轮。 */
        private const val MAX_FOCUS_NAGS = 2
        /** 每条用户消息最多带几张图（取最后的几张）。 */
        private const val MAX_IMAGES_PER_REQUEST = 1
    }

    /**
     * 跑一段对话 + 自治执行循环。
     *
     * @param history         历史消息 [(role, content)] ，role = "user" | "assistant"
     * @param attachmentPaths 随最后一条用户消息上传的文件
     * @param onStep          工具调用的可读进度
     * @param emit            流式输出回答文本片段
     */
    suspend fun runTurn(
        history: List<Pair<String, String>>,
        attachmentPaths: List<String> = emptyList(),
        onStep: (toolName: String) -> Unit = {},
        emit: (String) -> Unit,
    ) {
        // The stop flag and lastAnswer are reset first, so a stop from the previous turn does not
        // cancel this one. The finally clears isRunning even when the inner call throws or the
        // coroutine is cancelled.
        stoppedFlag.set(false)
        lastAnswer = ""
        isRunning = true
        try {
            runTurnInner(history, attachmentPaths, onStep, emit)
        } finally {
            isRunning = false
        }
    }

    private suspend fun runTurnInner(
        history: List<Pair<String, String>>,
        attachmentPaths: List<String>,
        onStep: (toolName: String) -> Unit,
        emit: (String) -> Unit,
    ) {
        // 还没配置：不向空端点发请求，直接给出可操作指引。
        val problem = configProblem()
        // With incomplete configuration nothing is built and the focus decision is not reset.
        if (problem != null) {
            emit("**配置未完成：${problem}**。请打开「权限/设置」填写接口地址、API Key 和模型名。\n")
            return
        }

        // 复位本轮的焦点判决
        tools.resetFocusDecision()

        // buildModel reads several SharedPreferences values, so it runs on Dispatchers.IO.
        val model = withContext(Dispatchers.IO) { buildModel() }
        // 本轮不提供给模型的工具：规格里直接滤掉
        val absentTools = buildSet {
            // 千问 API 模式由服务端联网，不再提供本地搜索工具
            if (providerSearchesInsideModel()) add("webSearch")
            // 取景开关关闭时不提供 zoomIn（默认开）
            if (!prefs.getBoolean("zoom_enabled", true)) add("zoomIn")
        }
        val specs = ToolSpecifications.toolSpecificationsFrom(tools).filter { it.name() !in absentTools }
        // A new LoopGuard is created for each turn, so repeat counts start over with every runTurn
        // call.
        val guard = LoopGuard()

        // 把历史消息转成 langchain4j ChatMessage。
        val lastUserIdx = history.indexOfLast { it.first == "user" }
        // Images referenced in a message's text go on that user message, while the freshly
        // uploaded attachmentPaths go only on the last user message.
        val humanTurns = history.indices.filter { history[it].first == "user" }.toSet()
        val messages = ArrayList<ChatMessage>()
        // The system prompt is always the first message. Blank messages are skipped, and any role
        // other than "user" or "assistant" is dropped.
        messages.add(SystemMessage.from(SystemPrompt.build(storage, capture, memory, providerSearchesInsideModel())))
        for ((idx, pair) in history.withIndex()) {
            val (role, content) = pair
            when (role) {
                "user" -> if (content.isNotBlank()) {
                    // buildSet keeps insertion order and merges duplicates. For example, text
                    // naming a.png and b.jpg plus an upload c.png on the last message gives {a, b,
                    // c}; with MAX_IMAGES_PER_REQUEST = 1, takeLast keeps only c.png.
                    val imgs = buildSet {
                        if (idx in humanTurns) addAll(Attachments.imagePathsIn(content))
                        // 本轮刚上传的图只挂在最后一条用户消息上
                        if (idx == lastUserIdx) addAll(attachmentPaths.filter { Attachments.isImagePath(it) })
                    }
                        // 每条消息的图数有上限，超出时保留最后的几张
                        .let { if (it.size > MAX_IMAGES_PER_REQUEST) it.toList().takeLast(MAX_IMAGES_PER_REQUEST) else it.toList() }
                    // A message with no image left is sent as plain text. Otherwise
                    // userMessageWithAttachments reads the files again and can still skip missing,
                    // empty or unreadable ones.
                    messages.add(if (imgs.isEmpty()) UserMessage.from(content) else userMessageWithAttachments(content, imgs))
                }
                "assistant" -> if (content.isNotBlank()) messages.add(AiMessage.from(content))
            }
        }

        var nudgedFinish = 0  // 「没收尾」提醒的次数
        // Each pass sends one model request. The loop continues after a tool round or a finish
        // reminder. It returns on stop, a guard abort, an invalid message sequence, or a reply
        // with no tool calls.
        while (true) {
            // 用户中止：不再发下一轮请求
            if (stoppedFlag.get()) { emit(""); return }

            val request = ChatRequest.builder()
                .messages(messages)
                .toolSpecifications(specs)
                .build()
            // chat blocks until the whole reply has arrived, so text is emitted once per model
            // reply, not token by token.
            val response = withContext(Dispatchers.IO) { model.chat(request) }
            val ai = response.aiMessage()

            // A null message still falls through to the usage output and ends the turn.
            if (ai == null) {
                emit("（模型返回为空）\n")
            } else {
                // 把思考内容作为单独的 JSON 行输出
                ai.thinking()?.takeIf { it.isNotBlank() }?.let {
                    emit(json.encodeToString(JsonObject.serializer(), buildJsonObject { put("aim_think", it); put("", 0) })); emit("\n")
                }
                val text = ai.text()
                // Each non-blank reply overwrites lastAnswer, so after a multi-step turn it holds
                // the last text the model produced.
                if (!text.isNullOrBlank()) { emit(text); emit("\n"); lastAnswer = text }
                // 答案被 token 上限截断：如实告诉用户。
                if (response.finishReason() == FinishReason.LENGTH) {
                    Log.w(TAG, "response truncated by the token limit")
                    emit("\n> ⚠️ 回答被模型的最大输出长度截断了。" +
                        "可以让我「接着上次继续写」，或者分几次做（图片一次别放太多）。\n\n")
                }

                val calls = ai.toolExecutionRequests().orEmpty()
                if (calls.isNotEmpty()) {
                    // 同一个工具调用连续重复：先警告，再中止
                    var aborted = false
                    for (c in calls) {
                        // The key is the name plus the raw argument string, so calls whose
                        // arguments differ only in whitespace or key order count as different.
                        when (guard.record(c.name() + "|" + c.arguments())) {
                            LoopGuard.Decision.PROCEED -> {}
                            LoopGuard.Decision.WARN -> {
                                emit("\n⚠️ 同一个操作已经连续重复 ${guard.consecutive} 次，屏幕可能没有变化。\n")
                            }
                            LoopGuard.Decision.ABORT -> {
                                emit("\n**已中止：同一个操作连续重复了 ${guard.consecutive}${c.name()}），看起来卡住了。\n" +
                                     "可以重新描述一下目标，或先手动把界面切到合适的位置再让我继续。\n")
                                aborted = true
                            }
                        }
                        if (aborted) break
                    }
                    // On ABORT the remaining calls in this reply are neither recorded nor
                    // executed, and the turn ends without a usage line.
                    if (aborted) return

                    // 进度只展示第一个不隐藏的工具调用
                    calls.firstOrNull { it.name() !in HIDDEN_TOOL_STEPS }?.let { onStep(describeStep(it)) }
                    // Records every call of the latest round, hidden ones included;
                    // leftSomethingRunning passes this list and lastAnswer to
                    // KeepFocus.shouldStay.
                    lastActions = calls.map { it.name() to it.arguments() }
                    if (!text.isNullOrBlank()) lastAnswer = text

                    val results = executeRound(calls, json, emit)
                    // 工具抓到的图像随工具结果一起交给模型
                    val images = tools.takeImages()
                    val imageParts: List<Content> = if (images.isEmpty()) emptyList() else buildList {
                        add(TextContent.from("这是刚才抓到的图像（look() 的屏幕，或 readFile 读的图片）。请直接看："))
                        for (part in images) add(ImageContent.from(part.base64, part.mime))
                    }
                    // 把工具结果回写为 tool 消息，再让模型继续下一步。
                    ToolTurn.append(messages, ai, results, imageParts)
                    // The whole list is validated after each append; a non-null violation text
                    // ends the turn before the next request is sent.
                    val violation = ToolTurn.validate(messages)
                    if (violation != null) {
                        emit("\n**内部错误：消息序列不合法，已中止本轮。**\n$violation\n")
                        return
                    }
                    continue
                }

                // 模型说完话却没有做焦点判决：提醒它调用收尾工具，至多 MAX_FOCUS_NAGS 次
                if (tools.focusDecision == null && !text.isNullOrBlank() && nudgedFinish < MAX_FOCUS_NAGS) {
                    // A text-only reply is not otherwise kept, so it is added as an assistant
                    // message before the reminder. A reply with blank text and no decision ends
                    // the turn, and after two reminders the turn ends even without a decision.
                    messages.add(AiMessage.from(text))
                    messages.add(UserMessage.from(
                        "【系统】你还没有收尾动作。现在调用：任务完成 / 要问用户 / 被卡住 → `returnToChinai`（会真的切回前台）；" +
                            "只有用户要在当前应用继续看听 → `stayInCurrentApp`。"))
                    nudgedFinish++
                    continue
                }
            }

            // 本轮用量作为单独的 JSON 行输出
            response.tokenUsage()?.let { usage ->
                emit("\n")
                // Missing counts are written as 0. Only the final reply reaches this point, so
                // usage from earlier tool rounds is not emitted.
                emit(json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("aim_usage", buildJsonObject {
                        put("input_tokens", usage.inputTokenCount() ?: 0)
                        put("output_tokens", usage.outputTokenCount() ?: 0)
                        put("total_tokens", usage.totalTokenCount() ?: 0)
                    })
                }))
                emit("\n")
            }
            return
        }
    }

    /** 按 ToolScheduler 的计划执行一轮工具调用：单个的直接跑，同批多个的并发跑；结果按原顺序返回。 */
    private suspend fun executeRound(
        requests: List<ToolExecutionRequest>,
        json: Json,
        emit: (String) -> Unit,
    ): List<ToolExecutionResultMessage> {
        // Slots are indexed by request position, so results come back in the model's order even
        // when a concurrent batch finishes out of order.
        val runs = arrayOfNulls<ToolRun>(requests.size)
        // plan receives only the tool names and returns batches of indices. Batches run one after
        // another, so calls overlap only within a batch.
        for (batch in ToolScheduler.plan(requests.map { it.name() })) {
            // A one-element batch runs directly in the current coroutine, without switching to IO.
            if (batch.size == 1) {
                val idx = batch[0]
                runs[idx] = runTool(requests[idx])
                continue
            }
            // runTool catches every Throwable, so a failing tool produces an ERROR output instead
            // of failing awaitAll and its batch siblings.
            val done = coroutineScope {
                batch.map { idx -> async(Dispatchers.IO) { runTool(requests[idx]) } }.awaitAll()
            }
            batch.forEachIndexed { k, idx -> runs[idx] = done[k] }
        }
        val results = ArrayList<ToolExecutionResultMessage>(requests.size)
        for (run in runs) {
            // An index that the plan never scheduled leaves its slot null and yields no tool
            // result message.
            if (run == null) continue
            // Hidden steps still return their result to the model; they only get no progress line.
            if (run.req.name() !in HIDDEN_TOOL_STEPS) {
                emit(json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("", buildJsonObject {
                        put("tool", run.req.name())
                        put("input", safeParse(json, run.req.arguments()))
                        // The progress line cuts the output at 4000 characters, while the model
                        // receives the full output in the result message below.
                        put("output", run.output.take(4000))
                        put("status", run.status)
                        put("", run.ms)
                    })
                }))
                emit("\n")
            }
            results.add(ToolExecutionResultMessage.from(run.req, run.output))
        }
        return results
    }

    internal fun runTool(req: ToolExecutionRequest): ToolRun {
        val start = System.currentTimeMillis()
        val (output, status) = try {
            // Status stays blank on success. On failure the exception class and message become the
            // output the model sees, so the loop goes on instead of throwing.
            execTool(req) to ""
        } catch (e: Throwable) {
            Log.w(TAG, "tool ${req.name()} failed", e)
            "ERROR: ${e.javaClass.simpleName}: ${e.message}" to "error"
        }
        // Wall-clock milliseconds, including time spent blocked inside the tool.
        return ToolRun(req, output, status, System.currentTimeMillis() - start)
    }

    private fun userMessageWithAttachments(text: String, paths: List<String>): UserMessage {
        // 图片以 base64 附上；其它文件抽取文本后拼在正文后面。
        val contents = ArrayList<Content>()
        val textPart = StringBuilder()
        for (path in paths) {
            val f = File(path)
            // Missing files, directories and zero-length files are skipped without notice.
            if (!f.isFile || f.length() == 0L) continue
            if (DocumentReader.isImage(f.name)) {
                // Images with an extension mimeOf does not know, or whose bytes cannot be read,
                // are dropped instead of failing the message.
                val mime = Attachments.mimeOf(f.name) ?: continue
                val b64 = runCatching { Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) }.getOrNull() ?: continue
                contents.add(ImageContent.from(b64, mime))
            } else {
                // Non-image files contribute extracted text, clamped to WebTools.MAX_TEXT; files
                // that yield nothing are skipped.
                val t = DocumentReader.extract(f, ctx) ?: continue
                textPart.append("").append(f.name).append(" =====\n")
                    .append(DocumentReader.clamp(t, WebTools.MAX_TEXT))
            }
        }
        // Extracted text goes after the user's own text. If every image was skipped, contents is
        // empty and only the text part remains.
        return userMessageWithParts(text + textPart, contents)
    }

    // Arguments that are not valid JSON are shown as a raw string, so the progress line never
    // fails on them.
    private fun safeParse(json: Json, raw: String): JsonElement =
        runCatching { json.parseToJsonElement(raw) }.getOrElse { JsonPrimitive(raw) }

    /** 一次性模型调用（不带工具）。失败返回空串。 */
    suspend fun oneShot(system: String, user: String): String = withContext(Dispatchers.IO) {
        // Any exception while building or chatting collapses to an empty string, the same result
        // as a reply with no text.
        runCatching {
            val model = buildModel()
            val msgs = listOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(user))
            model.chat(ChatRequest.builder().messages(msgs).build())
                .aiMessage()?.text().orEmpty()
        }.getOrDefault("")
    }

    /** 把工具调用渲染成用户看得懂的一句话。 */
    private fun describeStep(req: ToolExecutionRequest): String {
        // args is null when the arguments are not a JSON object; every arg lookup then returns
        // null.
        val args = runCatching { json.parseToJsonElement(req.arguments()).jsonObject }.getOrNull()
        // 按顺序取第一个非空的参数值
        fun arg(vararg keys: String): String? {
            // Returns the first key whose value is a non-blank primitive; for {"query":" "},
            // arg("query") is null.
            for (key in keys) {
                val value = args?.get(key)?.jsonPrimitive?.contentOrNull
                if (!value.isNullOrBlank()) return value
            }
            return null
        }
        // Some tools are rendered from chosen arguments, with the query and typed text cut to 20
        // characters. The listed file, network and gesture tools map to a fixed string, and any
        // other name is returned as is.
        return when (req.name()) {
            "tapText"    -> "" + arg("text").orEmpty() + ""
            "webSearch"  -> "" + arg("query")?.take(20).orEmpty() + ""
            "scroll"     -> "" + arg("direction").orEmpty()
            "typeText"   -> "" + arg("text")?.take(20).orEmpty() + ""
            "launchApp"  -> "" + arg("app").orEmpty()
            "tap"        -> "" + arg("") + "," + arg("") + ")"
            "press"      -> "" + arg("key").orEmpty()
            "appendFile", "writeFile", "openUrl", "renameFile", "readFile", "copyFile",
            "look", "wait", "mkdir", "swipe", "listDir", "fetchUrl", "deleteFile" -> ""
            else         -> req.name()
        }
    }

    // ── 动态拉取 OpenAI 兼容的模型列表（GET {baseUrl}/models，带 apiKey） ────────
    // 结果内存缓存（默认 5 分钟），避免选模型时反复打接口。
    @Volatile private var cachedModels: List<String> = emptyList()
    @Volatile private var cachedAt = 0L

    // The cache is returned when it is non-empty and younger than maxAgeMs (default 300000 ms),
    // and force skips it. Fetched at t, a call at t+4 min hits the cache, while a call at t+6 min
    // fetches again.
    suspend fun listModels(force: Boolean = false, maxAgeMs: Long = 5 * 60_000L): List<String> {
        // A blank URL returns empty without touching the cache or the network.
        if (baseUrl.isBlank()) return emptyList()
        val now = System.currentTimeMillis()
        if (!force && cachedModels.isNotEmpty() && now - cachedAt < maxAgeMs) return cachedModels
        val fetched = withContext(Dispatchers.IO) {
            runCatching {
                val url = baseUrl.trimEnd('/') + "/models"
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    if (apiKey.isNotBlank()) setRequestProperty("Authorization", "Bearer $apiKey")
                    setRequestProperty("Accept", "application/json")
                }
                // A non-2xx status is logged and gives an empty list, which leads to the fallback
                // below.
                if (conn.responseCode !in 200..299) {
                    Log.w(TAG, "listModels: HTTP ${conn.responseCode} from $url")
                    return@runCatching emptyList<String>()
                }
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // Expects a top-level "data" array; a missing field gives an empty list. Entries
                // are filtered for blanks and sorted alphabetically.
                val data = json.parseToJsonElement(body).jsonObject["data"]?.jsonArray
                data?.mapNotNull { it.jsonObject[""]?.jsonPrimitive?.contentOrNull }
                    ?.filter { it.isNotBlank() }
                    ?.sorted()
                    ?: emptyList()
            }.onFailure { Log.w(TAG, "listModels failed", it) }
                .getOrDefault(emptyList())
        }
        // Only a non-empty fetch replaces the cache, so a failed refresh keeps the older list for
        // modelsSnapshot. If the cache is empty too, the fallback is the saved model name alone.
        if (fetched.isNotEmpty()) {
            cachedModels = fetched
            cachedAt = now
            return fetched
        }
        // 拉取失败/接口不兼容：退到当前已存的模型，至少不让选模型页空白
        return if (modelName.isNotBlank()) listOf(modelName) else emptyList()
    }

    /** 已拉取（或回退）的模型列表，不触发网络。 */
    fun modelsSnapshot(): List<String> =
        cachedModels.ifEmpty { listOfNotNull(modelName.takeIf { it.isNotBlank() }) }

    // ── 用户启用的模型子集（供快速切换展示）。空=全部拉取的。 ───────────
    fun getEnabledModels(): List<String> =
        prefs.getString("aim_enabled_models", "")?.split('\n')
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    // Duplicates are removed before joining with newlines; an empty list clears the subset, and
    // visibleModels then shows all models.
    fun setEnabledModels(value: List<String>) {
        prefs.edit().putString("aim_enabled_models", value.distinct().joinToString("\n")).apply()
    }

    /** 快速切换实际展示的模型：没有启用子集则全部；否则取其与已拉取列表的交集（保持拉取顺序），当前模型必入列。 */
    fun visibleModels(): List<String> {
        val fetched = modelsSnapshot()
        val enabled = getEnabledModels()
        if (enabled.isEmpty()) return fetched
        // For example, fetched [a, b, c], enabled [c, a] and current model d give [a, c, d]: the
        // fetched order wins, and the current model is appended when it is missing.
        val shown = fetched.filter { it in enabled }
        return if (modelName.isNotBlank() && shown.none { it == modelName }) shown + modelName else shown
    }

    // One executed call: the request, the output text given to the model, the status (blank or
    // "error") and the duration in milliseconds.
    internal data class ToolRun(
        val req: ToolExecutionRequest,
        val output: String,
        val status: String,
        val ms: Long,
    )
}
