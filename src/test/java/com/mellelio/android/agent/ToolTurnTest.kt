/*
 * Checks ToolTurn on langchain4j message lists. append adds one tool round. validate returns null
 * for a well-formed history, or a message naming a tool request that has no result.
 */
package com.mellelio.android.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolTurnTest {
    private fun req(id: String, name: String) =
        ToolExecutionRequest.builder().id(id).name(name).arguments("{}").build()

    @Test
    fun appendedRoundWithImagesIsValid() {
        val look = req("1", "look"); val search = req("2", "webSearch")
        val messages = mutableListOf<ChatMessage>(UserMessage.from("看看屏幕"))
        // One round adds the AiMessage with both requests, one result per request, and a
        // UserMessage carrying the text and the image, so the list grows to 1 + 1 + 2 + 1 = 5
        // messages.
        ToolTurn.append(messages, AiMessage.from(listOf(look, search)),
            listOf(ToolExecutionResultMessage.from(look, "ok"), ToolExecutionResultMessage.from(search, "ok")),
            listOf(TextContent.from("截图："), ImageContent.from("AAAA", "image/jpeg")))
        assertNull(ToolTurn.validate(messages))
        assertEquals(5, messages.size)
        assertTrue((messages.last() as UserMessage).contents().any { it is ImageContent })
    }

    @Test
    fun requestWithoutItsResultIsReported() {
        val tap = req("1", "tap"); val look = req("2", "look")
        val messages = listOf(
            UserMessage.from("点一下"),
            AiMessage.from(listOf(tap, look)),
            ToolExecutionResultMessage.from(tap, "ok"),
            UserMessage.from("继续"),
        )
        // look's request has no ToolExecutionResultMessage before the next user turn, so the
        // problem text must name it.
        val problem = ToolTurn.validate(messages)
        assertNotNull(problem)
        assertTrue(problem!!.contains("look"))
    }
}
