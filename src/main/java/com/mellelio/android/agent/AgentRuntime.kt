package com.mellelio.android.agent

import kotlin.collections.setOf

/**
 * File-private, so other files can declare their own TAG.
 */
private const val TAG = "AgentRuntime"

/** 返回 Mellelio / 留在当前软件的工具步骤。 */
private val HIDDEN_TOOL_STEPS = setOf("returnToChinai", "stayInCurrentApp")
