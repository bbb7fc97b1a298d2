/*
 * Gives an agent two network tools, page fetching and web search, and returns their results as
 * compact plain text. Most failures come back as text that begins with "ERROR:" instead of being
 * thrown. The public fetch and search read the volatile mode and style fields to choose a route.
 * One route sends HttpURLConnection requests straight from the device, using Bing RSS for search.
 * The other sends JSON POSTs through httpPost to a provider's /v1/tools endpoints, with a Bearer
 * header. Every response body is read through readBounded. HTML, RSS and JSON are reduced with
 * regular expressions and the kotlinx JSON tree.
 */
package com.mellelio.android.agent

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 联网工具：抓取网页与上网搜索。
 *
 * device（默认）：本机直接连网抓网页，搜索走 Bing RSS。
 * api：走服务商 API 的 /v1/tools/fetch 与 /v1/tools/search，用 Bearer Key 鉴权；
 *   style 为 qwen 时由模型自己联网，见 [providerSearchesInsideModel]。
 */
object WebTools {
    private const val TAG = "WebTools"
    // 移动版 Chrome UA
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/120.0.0.0 Mobile Safari/537.36"
    // 单次响应读取上限（字节）。
    private const val MAX_BYTES = 1_500_000
    /**
     * Public, and the default max of clamp, which trims fetched page text to this many characters
     * and adds a truncation note.
     */
    const val MAX_TEXT = 20_000

    // 联网方式配置：mode 为 device | api；style 为 qwen 时由模型自己联网；base 留空时用默认地址。
    @Volatile var mode: String = "device"
    /**
     * Only the value "qwen" is checked here, and only together with mode "api".
     */
    @Volatile var style: String = "deepseek"
    /**
     * Read by apiBase; a blank value falls back to the built-in default address.
     */
    @Volatile var base: String = ""
    /**
     * Sent as the Bearer token by authHeaders; when blank, both api routes return an ERROR string
     * without calling the endpoint.
     */
    @Volatile var key: String = ""
    @Volatile var strategy: String = "turbo"

    /**
     * api + qwen 时由模型在服务端自己联网：搜索直接返回错误提示，抓取改走本机。
     */
    private val providerSearchesInsideModel: Boolean get() = mode == "api" && style == "qwen"

    // ── 抓取网页 ───────────────────────────────────────────────
    fun fetch(rawUrl: String): String {
        // Null from normaliseUrl (blank input, or a string that URL() rejects) ends here before
        // any network use.
        val url = normaliseUrl(rawUrl) ?: return "ERROR: 无效的网址：$rawUrl"
        // With mode "api" and style "qwen" this condition is false, so that combination fetches
        // from the device while search refuses.
        return if (mode == "api" && !providerSearchesInsideModel) {
            if (key.isNotBlank()) fetchViaApi(url)
            else "ERROR: 联网方式设成了「服务商 API」但没填 Key。可以留空——留空时使用模型的 API Key；也可以切回「本机」。"
        } else {
            fetchViaDevice(url)
        }
    }

    /**
     * runCatching turns connection, timeout and decoding exceptions into an ERROR string naming
     * the exception class; return@runCatching yields a value without reaching getOrElse.
     */
    private fun fetchViaDevice(url: String): String = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 25_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("Accept-Language", "")
            // Gzip is requested explicitly, so the body must be unwrapped by hand below whenever
            // Content-Encoding says gzip.
            setRequestProperty("Accept-Encoding", "gzip")
        }
        conn.connect()
        val code = conn.responseCode
        // Any status outside 200..299, including a redirect the connection did not follow, is
        // reported with its reason phrase and the body is not read.
        if (code !in 200..299) return@runCatching "ERROR: HTTP $code (${conn.responseMessage}) for $url"
        val contentType = conn.contentType ?: ""
        val raw = (if (conn.contentEncoding?.contains("gzip", true) == true) GZIPInputStream(conn.inputStream)
                   else conn.inputStream).use { it.readBounded().toByteArray() }
        // charsetOf only looks at the header, so a page that declares its charset solely in a meta
        // tag is decoded as UTF-8.
        val text = String(raw, charsetOf(contentType))
        // Branch order matters: the json/xml test runs first, so application/xhtml+xml is returned
        // raw rather than stripped by htmlToText.
        when {
            contentType.contains("json", true) || contentType.contains("xml", true)
                || contentType.startsWith("text/plain") ->
                clamp("$url\n(${contentType.trim()})\n\n$text")
            // A missing Content-Type becomes the empty string, which matches neither branch and
            // falls to else.
            contentType.contains("html", true) || contentType.startsWith("text/") -> {
                val body = htmlToText(text)
                if (body.isBlank()) "ERROR: 页面没有可读文本（可能是纯 JS 渲染）：$url"
                else clamp("$url\n(${contentType.trim()})\n\n$body")
            }
            else -> "ERROR: 不是可读文本（Content-Type: ${contentType.trim()}），无法作为网页解析。"
        }
    }.getOrElse {
        Log.w(TAG, "fetch failed: $url", it)
        "ERROR: ${it::class.java.simpleName}: ${it.message}"
    }

    // ── 上网查（本机走 Bing RSS；服务商 API 走 /v1/tools/search）──────
    fun search(query: String, limit: Int = 8): String {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty string, not an ERROR text, and makes
        // no request.
        if (q.isBlank()) return ""
        // 通义千问由模型自己联网，直接返回错误让模型别再调用本工具。
        if (providerSearchesInsideModel) {
            return "ERROR: 当前联网方式是「通义千问服务端搜索」——模型在回答时自己联网，不需要调用 web_search。请直接回答，或改用 fetch_url 读取具体网址。"
        }
        // Reached only after the qwen case, so mode "api" here means a non-qwen style.
        return if (mode == "api") {
            if (key.isNotBlank()) searchViaApi(q, limit)
            else "ERROR: 联网方式设成了「服务商 API」但没填搜索 Key。可以留空——留空时使用模型的 API Key；也可以切回「本机」。"
        } else searchViaBingRss(q, limit)
    }

    /**
     * 本机搜索：Bing RSS。先用 cn.bing.com，失败回退 www.bing.com。以 `format=rss` 输出 <item>：title/link/description。
     */
    private fun searchViaBingRss(q: String, limit: Int): String {
        val encoded = runCatching { URLEncoder.encode(q, "UTF-8") }.getOrElse {
            return "ERROR: 无法编码搜索词"
        }
        // 请求 2 倍条数，解析时再取 limit 条。
        val perPage = limit * 2
        // Example: limit 8 puts count=16 in both URLs; parseBingRss still stops after 8 emitted
        // items, leaving spares when some items lack a title.
        val pages = listOf("https://cn.bing.com/search?q=$encoded&format=rss&count=$perPage",
                           "https://www.bing.com/search?q=$encoded&format=rss&count=$perPage")
        var lastError = ""
        // Hosts are tried in order; an HTTP error, an exception or an empty parse moves to the
        // next, and lastError keeps only the latest reason for the final message.
        for (url in pages) {
            val body = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 25_000
                    setRequestProperty("User-Agent", UA)
                    setRequestProperty("Accept-Language", "")
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    lastError = "HTTP ${conn.responseCode}"
                    continue
                }
                // Always decoded as UTF-8, unlike fetchViaDevice, which honours the charset in the
                // header.
                conn.inputStream.use { it.readBounded().toByteArray() }.let { String(it, Charsets.UTF_8) }
            } catch (e: Throwable) {
                lastError = "${e::class.java.simpleName}: ${e.message}"
                continue
            }
            val parsed = parseBingRss(body, limit)
            if (parsed.isNotBlank()) return parsed
            lastError = "no results parsed"
        }
        return "ERROR: 搜索失败（$lastError）。可以直接用 fetch_url 打开具体网址。"
    }

    /** Bing RSS（XML）→ 紧凑文本：每条"序号 标题 / 网址 / 摘录"。容错正则解析，不强依赖 DTD。*/
    internal fun parseBingRss(xml: String, limit: Int): String {
        val sb = StringBuilder()
        var n = 0
        // A non-greedy match with DOT_MATCHES_ALL captures each item block separately, even across
        // line breaks, so a channel-level title outside the items is never counted.
        for (m in Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
            // n counts only items that produced output, so limit bounds the emitted entries, not
            // the scanned blocks.
            if (n >= limit) break
            val block = m.groupValues[1]
            // An item without a title is skipped entirely; link and description are optional.
            val title = tag(block, "title") ?: continue
            val link = tag(block, "link") ?: ""
            val desc = tag(block, "description") ?: ""
            sb.append(++n).append(". ").append(title.trim()).append('\n')
            if (link.isNotBlank()) sb.append("   ").append(link.trim()).append('\n')
            if (desc.isNotBlank()) sb.append("   ").append(desc.trim()).append('\n')
            sb.append('\n')
        }
        // trim drops the trailing blank separator; with no items the result is empty, which
        // searchViaBingRss treats as a failed page.
        return sb.toString().trim()
    }

    /** 取 `<name>…</name>`，兼容 CDATA，并做基本实体解码。*/
    private fun tag(block: String, name: String): String? {
        // The optional attribute group lets a tag with attributes match, while a longer tag name
        // sharing the prefix does not; only the first occurrence in the block is used.
        val m = Regex("<$name(?:\\s[^>]*)?>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(block) ?: return null
        var v = m.groupValues[1]
        // Only the first CDATA section is kept and text outside it is dropped; entity decoding
        // runs afterwards, so CDATA content is decoded too.
        Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL).find(v)?.let { v = it.groupValues[1] }
        return decodeEntities(v)
    }

    /**
     * 走服务商 API 搜索 → 紧凑文本（序号 / 标题 / URL / 摘要 / 正文要点）。
     * 正文只取一小段、条数由 limit 控。
     */
    private fun searchViaApi(q: String, limit: Int): String {
        val url = "${apiBase()}/v1/tools/search"
        val body = httpPost(url, buildJson {
            put("query", q)
            // Example: limit 80 sends count 50 and limit 0 sends 1, while parseSearchResults still
            // receives the unclamped limit.
            put("count", limit.coerceIn(1, 50))
            put("need_content", true)
        }, authHeaders()) ?: return "ERROR: 上网查失败（接口没响应）：$url。可以直接用 fetch_url 打开具体网址。"
        return parseSearchResults(body, limit)
    }

    /** 解析 `results: [{title,url,summary}]` → 紧凑文本。*/
    internal fun parseSearchResults(raw: String, limit: Int): String {
        // take(200) keeps the echoed payload short when the reply is not a JSON object.
        val root = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
            ?: return "ERROR: 搜索接口返回的不是 JSON：${raw.take(200)}"
        // A missing results key and a results value that is not an array both end here.
        val results = runCatching { root["results"]?.jsonArray }.getOrNull()
            ?: return "ERROR: 搜索接口没有返回 results：${raw.take(200)}"
        val sb = StringBuilder()
        var n = 0
        for (el in results) {
            if (n >= limit) break
            // Entries that are not objects are skipped without using up a number.
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val title = o["title"]?.jsonPrimitive?.contentOrNull ?: ""
            val urlValue = o["url"]?.jsonPrimitive?.contentOrNull ?: ""
            // When summary is absent or blank, snippet is used instead.
            val summary = (o["summary"]?.jsonPrimitive?.contentOrNull ?: "")
                .ifBlank { o["snippet"]?.jsonPrimitive?.contentOrNull ?: "" }
            val content = o["content"]?.jsonPrimitive?.contentOrNull ?: ""
            // An entry counts only if it has a title or a URL.
            if (title.isBlank() && urlValue.isBlank()) continue
            n++
            sb.append(n).append(". ").append(title.trim()).append('\n')
            if (urlValue.isNotBlank()) sb.append("   ").append(urlValue.trim()).append('\n')
            if (summary.isNotBlank()) sb.append("   ").append(summary.trim().replace(Regex("\\s+"), " ")).append('\n')
            // Content is whitespace-collapsed first and then cut to 1,500 characters, so the cut
            // applies to the collapsed text.
            if (content.isNotBlank()) sb.append("   ").append(content.trim().replace(Regex("\\s+"), " ").take(1_500)).append('\n')
            sb.append('\n')
        }
        return if (n == 0) "ERROR: 搜索没有结果" else sb.toString().trim()
    }

    /** 走服务商 API 的 /v1/tools/fetch 抓网页正文。*/
    private fun fetchViaApi(url: String): String {
        val endpoint = "${apiBase()}/v1/tools/fetch"
        val body = httpPost(endpoint, buildJson { put("url", url) }, authHeaders())
            ?: return "ERROR: 抓取失败（接口没响应）：$url。可以直接用 fetch_url 重试，或打开原始网址。"
        val root = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return "ERROR: 抓取接口返回的不是 JSON：${body.take(200)}"
        val title = root["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val content = root["content"]?.jsonPrimitive?.contentOrNull ?: ""
        // Blank content is an error even when a title came back.
        if (content.isBlank()) return "ERROR: 抓取接口没取到正文：$url"
        // The head line is "(title)" or empty, so the text before clamp is always the URL, the
        // head line, a blank line, then the content.
        val head = if (title.isBlank()) "" else "($title)"
        return clamp("$url\n$head\n\n$content")
    }

    /** 用户填了 base 就用，留空用默认地址；去掉末尾斜杠。*/
    private fun apiBase(officialDefault: String = "https://api.deepseek.com"): String {
        // Only trailing slashes are removed, so the "/v1/tools/..." paths appended by callers join
        // with exactly one slash.
        return (base.ifBlank { officialDefault }).trimEnd('/')
    }
    /** 鉴权头：Bearer + key。*/
    private fun authHeaders(): Map<String, String> = mapOf("Authorization" to "Bearer $key")

    private fun normaliseUrl(raw: String): String? {
        var s = raw.trim()
        if (s.isBlank()) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = if (s.startsWith("//")) "https:$s" else "https://$s"
        }
        runCatching { URL(s) }.getOrElse { return null }
        return s
    }

    /** 流式读取至上限，超出即停（防巨响应吃爆内存）。*/
    private fun java.io.InputStream.readBounded(): java.io.ByteArrayOutputStream {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16_384)
        var total = 0
        while (true) {
            val n = read(buf)
            if (n <= 0) break
            // Example with the 16,384-byte buffer: 91 full reads total 1,490,944 bytes, so the
            // 92nd writes only 9,056 bytes and the loop stops at exactly 1,500,000; EOF (-1) ends
            // the loop earlier.
            val take = minOf(n, MAX_BYTES - total)
            if (take > 0) out.write(buf, 0, take)
            total += n
            if (total >= MAX_BYTES) break
        }
        return out
    }

    private fun charsetOf(contentType: String): Charset {
        // Example: "text/html; charset=GBK" yields GBK. The return inside runCatching leaves
        // charsetOf directly, and an unknown name throws, is swallowed and falls through to UTF-8.
        Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
            ?.let { runCatching { return Charset.forName(it.trim()) } }
        return Charsets.UTF_8
    }

    /** 构造 JSON 对象并转成字符串。*/
    private fun buildJson(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
        kotlinx.serialization.json.buildJsonObject(block).toString()

    /**
     * Returns null on any non-2xx status or exception, leaving each caller to choose its own ERROR
     * text; caller headers are set after the defaults and can replace them.
     */
    private fun httpPost(url: String, body: String, headers: Map<String, String>): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Encoding", "gzip")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        // The body must be written before responseCode, which sends the request and waits for the
        // reply.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code !in 200..299) {
            // errorStream may be null; the inner return@runCatching turns that into an empty
            // string for the log line instead of an exception.
            val err = runCatching { (conn.errorStream ?: return@runCatching null).use { String(it.readBounded().toByteArray(), Charsets.UTF_8) } }.getOrNull().orEmpty()
            Log.w(TAG, "POST $url -> HTTP $code $err")
            return@runCatching null
        }
        val raw = (if (conn.contentEncoding?.contains("gzip", true) == true) GZIPInputStream(conn.inputStream)
                   else conn.inputStream).use { it.readBounded().toByteArray() }
        // The reply is always decoded as UTF-8; the Content-Type charset is not consulted.
        String(raw, Charsets.UTF_8)
    }.getOrElse { Log.w(TAG, "POST $url failed", it); null }

    // ── HTML → 紧凑文本（轻量）─────────────────────────────
    internal fun htmlToText(html: String): String {
        var s = html
        // Script, style, noscript, svg and comment blocks are removed with their contents before
        // the catch-all tag strip, which would otherwise leave their inner text behind.
        s = s.replace(Regex("<script[^>]*>.*?</script>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        s = s.replace(Regex("<style[^>]*>.*?</style>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        s = s.replace(Regex("<noscript[^>]*>.*?</noscript>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        s = s.replace(Regex("<svg[^>]*>.*?</svg>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        s = s.replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), " ")
        // Breaks, block ends, list items and table cells become newlines, "- " bullets and tabs
        // while the tags still exist; the catch-all strip below would erase that structure.
        s = s.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        s = s.replace(Regex("(?i)</(p|div|li|tr|h[1-6]|section|article|header|footer|blockquote|pre)>"), "\n")
        s = s.replace(Regex("<li[^>]*>", RegexOption.IGNORE_CASE), "\n- ")
        s = s.replace(Regex("<td[^>]*>", RegexOption.IGNORE_CASE), "\t")
        s = s.replace(Regex("<[^>]+>"), "")
        // Entities are decoded only after the tags are stripped, so an escaped "&lt;b&gt;"
        // survives as literal text instead of being removed as a tag.
        s = decodeEntities(s)
        // decodeEntities already maps &nbsp; to a space; this replace handles literal U+00A0
        // characters.
        s = s.replace('\u00A0', ' ')
        // Example: "a \t b \n\n\n\n c" becomes "a b\n\nc": space and tab runs collapse, whitespace
        // around newlines goes, and three or more newlines shrink to one blank line.
        s = s.replace(Regex("[ \\t]+"), " ")
        s = s.replace(Regex("[ \\t]*\\n[ \\t]*"), "\n")
        s = s.replace(Regex("\\n{3,}"), "\n\n")
        return s.trim()
    }

    internal fun decodeEntities(s: String): String {
        // &amp; is replaced last among the named entities, so "&amp;lt;" yields the literal "&lt;"
        // rather than "<".
        var r = s.replace("&nbsp;", " ").replace("&ensp;", " ").replace("&emsp;", " ")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&mdash;", "—").replace("&ndash;", "–")
            .replace("&hellip;", "…").replace("&middot;", "·").replace("&amp;", "&")
        // Decimal references become characters; numbers that overflow Int or are not valid code
        // points stay as written.
        r = r.replace(Regex("&#(\\d+);")) { m ->
            m.groupValues[1].toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
        }
        // Hex references follow the same rule, with the digits parsed in base 16.
        r = r.replace(Regex("&#x([0-9a-fA-F]+);")) { m ->
            m.groupValues[1].toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
        }
        return r
    }

    /**
     * Example: a 25,000-character text with the default max keeps its first 20,000 characters plus
     * a note giving 25,000, so the result is slightly longer than max.
     */
    fun clamp(text: String, max: Int = MAX_TEXT): String =
        if (text.length <= max) text else text.take(max) + "\n…（已截断，原文 ${text.length} 字）"
}
