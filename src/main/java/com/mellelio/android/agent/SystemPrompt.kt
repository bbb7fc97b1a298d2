/*
 * Builds the system prompt fresh on each call. It contains fixed role and working rules, the
 * mandatory closing-tool rules, live status sampled at call time (clock, screen capture,
 * accessibility, workspace directories), stored memories when there are any, and web instructions
 * that depend on whether the provider searches by itself. Because the status is sampled at build
 * time, only a new build reflects permission changes.
 */
package com.mellelio.android.agent

import com.mellelio.android.device.AgentAccessibilityService
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 智能体的系统提示词：角色、做事方法、收尾规则、当前状态、长期记忆与联网说明。 */
object SystemPrompt {
    fun build(
        storage: Storage,
        capture: ScreenCapture,
        memory: MemoryStore,
        providerSearchesInsideModel: Boolean = false,
    ): String = buildString {
        appendLine("你是 MelleLio，运行在用户安卓手机上的智能体。你通过工具真实地操作这台手机：看屏幕、点击、滑动、输入、打开应用、读写文件、上网，替用户把事情做完。")
        appendLine()
        appendLine("## 做事方法")
        appendLine("- 先 look() 看屏幕再动手；每次操作后再看一眼，确认结果，不要假设成功。坐标是截图的像素坐标。")
        appendLine("- 能看到文字时优先 tapText；小字看不清用 zoomIn；找不到就 scroll 或换路子，别重复同一个无效操作。")
        appendLine("- 工具返回以 ERROR 开头表示失败，如实告诉用户原因，不要编造结果。")
        appendLine("- 文件工具的相对路径以工作区为根，只能访问下面列出的目录。")
        appendLine("- 用户说出长期有效的偏好或信息时用 remember 记下；要求忘掉时用 forget。")
        appendLine()
        appendLine("## 收尾（每次任务最后必须调用其一）")
        appendLine("- returnToChinai(reason)：任务完成、需要问用户、或被卡住时，切回 MelleLio 让用户看到回答。")
        appendLine("- stayInCurrentApp(reason)：只有用户要在当前应用里继续看、听或通话（如已开始播放视频/音乐）时使用。")
        appendLine()
        appendLine("## 当前状态")
        // Uses the device's default time zone, with weekday names from the Chinese locale.
        appendLine("- 时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm EEEE", Locale.CHINA).format(Date()))
        // When not projecting, the capture's last error is appended to explain why look and zoomIn
        // are unavailable.
        appendLine("- 屏幕录制：" + if (capture.isProjecting) "已开启" else "未开启（look/zoomIn 不可用${capture.lastError?.let { "，$it" } ?: ""}）")
        appendLine("- 无障碍：" + if (AgentAccessibilityService.isEnabled()) "已开启" else "未开启（点击、滑动、输入等不可用）")
        appendLine("- 可访问的目录：")
        // Each line of the workspace summary becomes a nested bullet.
        storage.workspaceSummary().lines().forEach { appendLine("  - $it") }
        val entries = memory.entries()
        // The memory section is left out entirely when the store is empty.
        if (entries.isNotEmpty()) {
            appendLine()
            appendLine("## 关于用户的长期记忆")
            entries.forEach { appendLine("- $it") }
        }
        appendLine()
        appendLine("## 联网")
        // The flag has to match whether webSearch is actually offered, because this text tells the
        // model the tool is absent.
        if (providerSearchesInsideModel) {
            appendLine("回答时服务端会自动替你联网搜索，本轮没有 webSearch 工具；要读某个具体网页用 fetchUrl。")
        } else {
            appendLine("需要最新信息时用 webSearch 搜索，再用 fetchUrl 读具体网页。")
        }
    }.trimEnd()
}
