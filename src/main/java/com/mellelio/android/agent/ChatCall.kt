package com.mellelio.android.agent

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** 挂起的 chat 调用。 */
internal suspend fun chatCall(model: ChatModel, req: ChatRequest): ChatResponse = model.chat(req)
