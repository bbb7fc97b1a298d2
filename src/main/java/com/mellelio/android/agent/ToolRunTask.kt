package com.mellelio.android.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest

/** 单个工具请求：执行 requests[k] 并返回 ToolRun。 */
internal fun toolRunTask(runtime: AgentRuntime, requests: List<ToolExecutionRequest>, k: Int): AgentRuntime.ToolRun =
    runtime.runTool(requests[k])
