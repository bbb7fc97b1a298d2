// Stand-in for an OpenAI-compatible model provider (not reachable here): every answer is computed from the request.
package com.mellelio.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 本地回环上的 OpenAI 兼容服务替身：
 * - POST {base}/chat/completions：最后一条用户消息里的 `call <tool> <JSON>` 行 → tool_calls（只认请求 tools 里有的工具）；
 *   最后是 tool 消息 → 用工具结果拼成文字；否则回显用户消息。usage 按空白分词 + 每个汉字计数。
 * - GET {base}/models：启动时给的模型名。
 * - POST /v1/tools/search：在内置的几篇小文档里按查询词搜；POST /v1/tools/fetch：真的去抓 URL。
 * - GET /docs/{slug}：那几篇小文档的 HTML（搜索结果里的 url 指向这里）。
 * base 为 [baseUrl]（带 /v1）；不带 /v1 的路径也同样可用。除 /docs 外都要 `Authorization: Bearer <apiKey>`。
 */
class ProviderStub private constructor(
    private val stopper: () -> Unit,
    val port: Int,
    val apiKey: String,
    val models: List<String>,
) {
    /** 对话接口的 base_url（OpenAI 风格，带 /v1）。 */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"
    /** 联网工具的 web_api_base（WebTools 自己拼 /v1/tools/...）。 */
    val webBase: String get() = "http://127.0.0.1:$port"

    fun stop() = stopper()

    companion object {
        /** 在 127.0.0.1:[port] 启动（0 = 任选空闲端口）。 */
        fun start(port: Int = 0, apiKey: String, models: List<String> = listOf("stub-model")): ProviderStub {
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                routing {
                    for (prefix in listOf("", "/v1")) {
                        // The stream flag is never read, so the answer is always one JSON body,
                        // whereas OpenAI answers stream:true with server-sent events.
                        post("$prefix/chat/completions") { if (call.authorized(apiKey)) call.respondJson(chat(call.body(), models.first())) }
                        get("$prefix/models") {
                            if (call.authorized(apiKey)) call.respondJson(buildJsonObject {
                                put("object", "list")
                                // These model entries carry no created field, which OpenAI's model
                                // list includes.
                                putJsonArray("data") { models.forEach { m -> addJsonObject { put("id", m); put("object", "model"); put("owned_by", "stub") } } }
                            })
                        }
                    }
                    post("/v1/tools/search") {
                        if (!call.authorized(apiKey)) return@post
                        val req = call.body()
                        val query = req["query"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        val count = req["count"]?.jsonPrimitive?.intOrNull ?: 5
                        val withContent = req["need_content"]?.jsonPrimitive?.contentOrNull == "true"
                        call.respondJson(search(query, count, withContent, "http://127.0.0.1:${call.request.local.localPort}/docs/"))
                    }
                    post("/v1/tools/fetch") {
                        if (!call.authorized(apiKey)) return@post
                        val url = call.body()["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        val page = withContext(Dispatchers.IO) { runCatching { fetch(url) } }
                        page.fold({ call.respondJson(it) }, { call.respondJson(errorJson("fetch failed: ${it.message}", "fetch_error"), HttpStatusCode.BadGateway) })
                    }
                    get("/docs/{slug}") {
                        val doc = DOCS.find { it.slug == call.parameters["slug"] }
                        if (doc == null) call.respondText("not found", status = HttpStatusCode.NotFound)
                        else call.respondText("<html><head><title>${doc.title}</title></head><body><p>${doc.text}</p></body></html>",
                            ContentType.Text.Html.withCharset(Charsets.UTF_8))
                    }
                }
            }.start(wait = false)
            val actual = runBlocking { server.engine.resolvedConnectors().first().port }
            return ProviderStub({ server.stop(100, 1000) }, actual, apiKey, models)
        }
    }
}

/** 命令行启动：`<port> <apiKey> [model...]`，一直运行到进程被结束。 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8740
    val key = args.getOrNull(1) ?: "test-key"
    val stub = ProviderStub.start(port, key, args.drop(2).ifEmpty { listOf("stub-model") })
    println("provider stub: base_url=${stub.baseUrl} web_api_base=${stub.webBase} models=${stub.models}")
    Thread.currentThread().join()
}

private val json = Json { ignoreUnknownKeys = true }
private val ids = AtomicLong(0)

/**
 * A body that is not a JSON object is treated as empty, where OpenAI would answer with a 400
 * error.
 */
private suspend fun ApplicationCall.body(): JsonObject =
    runCatching { json.parseToJsonElement(String(receive<ByteArray>(), Charsets.UTF_8)).jsonObject }.getOrElse { JsonObject(emptyMap()) }

private suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json.withCharset(Charsets.UTF_8), status)

private fun errorJson(message: String, code: String) = buildJsonObject {
    putJsonObject("error") { put("message", message); put("type", "invalid_request_error"); put("code", code) }
}

/** 校验 Bearer key；不对就回 401（OpenAI 风格的错误 JSON）并返回 false。 */
private suspend fun ApplicationCall.authorized(apiKey: String): Boolean {
    if (request.headers["Authorization"] == "Bearer $apiKey") return true
    respondJson(errorJson("Incorrect API key provided.", "invalid_api_key"), HttpStatusCode.Unauthorized)
    return false
}

/** 消息正文：字符串，或 [{type:"text",text}…] 里的文字部分。 */
private fun textOf(msg: JsonObject): String = when (val c = msg["content"]) {
    is JsonPrimitive -> c.contentOrNull.orEmpty()
    is JsonArray -> c.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull }.joinToString("\n")
    else -> ""
}

/** 粗略的 token 数：每个汉字算 1，其余按空白分词。 */
private fun tokens(s: String): Int {
    val cjk = s.count { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
    val words = s.map { if (Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN) ' ' else it }
        .joinToString("").split(Regex("\\s+")).count { it.isNotEmpty() }
    return cjk + words
}

private fun str(o: JsonObject?, key: String) = o?.get(key)?.jsonPrimitive?.contentOrNull

/** 一次 chat/completions：按请求算出 tool_calls 或文字回答。 */
private fun chat(req: JsonObject, defaultModel: String): JsonObject {
    // A request without messages still gets an echo answer, while OpenAI rejects it with a 400
    // error.
    val messages = req["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    val offered = req["tools"]?.jsonArray?.mapNotNull { str(it.jsonObject["function"]?.jsonObject, "name") }.orEmpty().toSet()
    val calls = mutableListOf<Pair<String, String>>()
    val text: String?
    if (messages.lastOrNull()?.let { str(it, "role") } == "tool") {
        // 一轮工具结果：按 tool_call_id 找回工具名，把结果拼成文字
        val names = messages.flatMap { m -> m["tool_calls"]?.jsonArray.orEmpty().map { it.jsonObject } }
            .associate { str(it, "id") to str(it["function"]?.jsonObject, "name") }
        text = "工具结果：\n" + messages.takeLastWhile { str(it, "role") == "tool" }
            .joinToString("\n") { "[${names[str(it, "tool_call_id")] ?: "tool"}] ${textOf(it).trim()}" }
    } else {
        val user = messages.lastOrNull { str(it, "role") == "user" }?.let(::textOf).orEmpty()
        for (line in user.lines()) {
            val m = Regex("^\\s*call\\s+(\\S+)\\s*(.*)$").find(line) ?: continue
            val (name, rawArgs) = m.destructured
            if (name !in offered) continue
            val args = runCatching { json.parseToJsonElement(rawArgs.ifBlank { "{}" }).jsonObject }.getOrNull() ?: continue
            calls += name to args.toString()
        }
        text = if (calls.isEmpty()) "收到：" + user.trim() else null
    }
    // These counts follow the whitespace-and-Han rule in tokens, so they do not match OpenAI's
    // tokenizer.
    val prompt = messages.sumOf { tokens(textOf(it)) }
    val completion = tokens(text.orEmpty()) + calls.sumOf { tokens(it.first + " " + it.second) }
    return buildJsonObject {
        put("id", "chatcmpl-" + ids.incrementAndGet())
        put("object", "chat.completion")
        put("created", System.currentTimeMillis() / 1000)
        // The requested model is echoed back without being checked against models, while OpenAI
        // rejects an unknown model.
        put("model", str(req, "model") ?: defaultModel)
        putJsonArray("choices") {
            addJsonObject {
                put("index", 0)
                putJsonObject("message") {
                    put("role", "assistant")
                    put("content", text)
                    if (calls.isNotEmpty()) putJsonArray("tool_calls") {
                        calls.forEachIndexed { i, (name, args) ->
                            addJsonObject {
                                // Call ids restart at call_1 in every reply, whereas OpenAI issues
                                // ids that are unique across responses.
                                put("id", "call_${i + 1}")
                                put("type", "function")
                                putJsonObject("function") { put("name", name); put("arguments", args) }
                            }
                        }
                    }
                }
                put("finish_reason", if (calls.isEmpty()) "stop" else "tool_calls")
            }
        }
        putJsonObject("usage") {
            put("prompt_tokens", prompt)
            put("completion_tokens", completion)
            put("total_tokens", prompt + completion)
        }
    }
}

private class Doc(val slug: String, val title: String, val text: String)

/** 搜索用的几篇小文档。 */
private val DOCS = listOf(
    Doc("ktor-cio", "Ktor CIO 引擎", "Ktor 的 CIO 引擎是用 Kotlin 协程写的 HTTP 服务器引擎，不依赖 Netty，适合在 Android 应用里嵌入一个小型本地服务。"),
    Doc("robolectric", "Robolectric 测试", "Robolectric 在普通 JVM 上运行 Android 代码，不需要模拟器或真机；它用影子类（shadow）模拟系统服务。"),
    Doc("langchain4j-tools", "LangChain4j 工具调用", "LangChain4j 把带 @Tool 注解的方法变成 ToolSpecification 交给模型；模型返回 tool_calls 后，由 ToolExecutor 执行并把结果作为 tool 消息送回。"),
    Doc("openai-chat", "OpenAI Chat Completions 格式", "请求 POST /v1/chat/completions，带 model、messages 和 tools；回复的 choices[0].message 可能含 tool_calls，usage 里有 prompt_tokens 和 completion_tokens。"),
)

/** 查询词：非汉字的词（长度≥2）+ 汉字的相邻两字（单字时就用单字）。 */
private fun terms(query: String): Set<String> = buildSet {
    for (w in query.lowercase().split(Regex("[^\\p{L}\\p{N}_]+"))) {
        val han = w.all { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        when {
            w.isEmpty() -> {}
            !han -> if (w.length >= 2) add(w)
            w.length == 1 -> add(w)
            else -> w.windowed(2).forEach { add(it) }
        }
    }
}

private fun search(query: String, count: Int, withContent: Boolean, urlPrefix: String): JsonObject {
    val t = terms(query)
    val hits = DOCS.map { d -> d to t.count { (d.title + " " + d.text).lowercase().contains(it) } }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(count.coerceAtLeast(1))
    return buildJsonObject {
        putJsonArray("results") {
            for ((d, _) in hits) addJsonObject {
                put("title", d.title)
                put("url", urlPrefix + d.slug)
                put("summary", d.text.substringBefore('，').substringBefore('；') + "…")
                put("content", if (withContent) d.text else "")
            }
        }
    }
}

/** 真的去抓网页：title 取 <title>，正文去掉脚本/样式/标签后压缩空白。 */
private fun fetch(url: String): JsonObject {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 25_000; instanceFollowRedirects = true
    }
    if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode} for $url")
    val cs = Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE).find(conn.contentType.orEmpty())?.groupValues?.get(1)
    val html = conn.inputStream.use { String(it.readBytes(), runCatching { Charset.forName(cs) }.getOrDefault(Charsets.UTF_8)) }
    val dotAll = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    fun clean(s: String) = s.replace(Regex("<[^>]+>"), " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&amp;", "&").replace(Regex("[ \\t\\r]+"), " ").replace(Regex("\\s*\\n\\s*"), "\n").trim()
    val title = Regex("<title[^>]*>(.*?)</title>", dotAll).find(html)?.groupValues?.get(1)?.let(::clean).orEmpty()
    val body = html.replace(Regex("<(script|style|head)[^>]*>.*?</\\1>", dotAll), " ")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr)>"), "\n")
    return buildJsonObject { put("title", title); put("content", clean(body)) }
}
