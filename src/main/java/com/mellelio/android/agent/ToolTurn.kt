/*
 * Writes a finished tool turn into the chat history and checks that every tool request in a
 * history is answered before any other message follows. append is meant to produce exactly the
 * order that validate accepts.
 */
package com.mellelio.android.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage

/** 一轮工具调用写回消息列表，以及检查消息序列是否合法（每个工具请求都有结果）。 */
object ToolTurn {
    /** AI 消息 → 各工具结果 → （有图时）一条带图的用户消息。 */
    fun append(
        messages: MutableList<ChatMessage>,
        ai: AiMessage,
        results: List<ToolExecutionResultMessage>,
        imageParts: List<Content>,
    ) {
        // The results must follow the AI message that requested them, and the image message must
        // come after all results, because validate rejects any non-result message while requests
        // are pending.
        messages.add(ai)
        messages.addAll(results)
        if (imageParts.isNotEmpty()) messages.add(UserMessage.from(imageParts))
    }

    /** 有工具请求在下一条非工具消息之前没拿到结果（或有结果找不到请求）时返回说明；合法返回 null。 */
    fun validate(messages: List<ChatMessage>): String? {
        val pending = ArrayList<ToolExecutionRequest>()
        for ((i, m) in messages.withIndex()) {
            if (m is ToolExecutionResultMessage) {
                // Matches by id when the request has one, otherwise by tool name. The first match
                // is consumed, so several same-name requests without ids are answered in order.
                val k = pending.indexOfFirst { if (it.id() != null) it.id() == m.id() else it.name() == m.toolName() }
                if (k < 0) return "第 $i 条是工具结果 ${m.toolName()}（id=${m.id()}），但前面没有对应的工具请求"
                pending.removeAt(k)
                continue
            }
            // Any non-result message, including a user image message, breaks the sequence while
            // requests are still open.
            if (pending.isNotEmpty()) return "第 $i 条之前缺少工具结果：" + pending.joinToString { "${it.name()}（id=${it.id()}）" }
            // Collects the requests of each AI message; a null list adds nothing.
            if (m is AiMessage) pending.addAll(m.toolExecutionRequests().orEmpty())
        }
        // Requests still open at the end are also invalid. An empty history is valid.
        if (pending.isNotEmpty()) return "结尾缺少工具结果：" + pending.joinToString { "${it.name()}（id=${it.id()}）" }
        return null
    }
}

/** 文本 + 其它内容（图片等）组成的用户消息。 */
fun userMessageWithParts(text: String, contents: List<Content>): UserMessage =
    UserMessage.from(listOf<Content>(TextContent.from(text)) + contents)
