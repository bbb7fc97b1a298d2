package com.mellelio.android.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 组内并行：把该组每条工具请求包成 async(IO) 任务并 awaitAll 收齐。 */
internal suspend fun CoroutineScope.groupToolRuns(
    group: List<Int>,
    runtime: AgentRuntime,
    requests: List<ToolExecutionRequest>
): List<AgentRuntime.ToolRun> =
    group.map { i -> async(Dispatchers.IO) { toolRunTask(runtime, requests, i) } }.awaitAll()
