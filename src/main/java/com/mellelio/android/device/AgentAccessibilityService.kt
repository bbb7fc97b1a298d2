/*
 * Accessibility service that reads the active window's node tree and performs gestures, global
 * keys and text entry on the user's behalf. The static instance is set while the service is
 * connected and is null otherwise, and tool code reads it to decide whether screen actions are
 * possible. Gestures are suspend functions that wrap the platform callback and time out instead of
 * hanging.
 */
package com.mellelio.android.device

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 无障碍服务：读当前窗口的节点树，代用户点击、滑动、输入和按全局键。
 * 用户在系统设置里开启后 [instance] 才有值。
 */
class AgentAccessibilityService : AccessibilityService() {

    data class NodeHit(val x: Int, val y: Int, val label: String)

    override fun onServiceConnected() {
        super.onServiceConnected()
        /**
         * Set on connect and cleared in both onUnbind and onDestroy, so the service reads as
         * enabled only while it is bound.
         */
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * Events are ignored; the tree is read on demand through rootInActiveWindow.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * Empty string when there is no active window.
     */
    fun foregroundPackage(): String = rootInActiveWindow?.packageName?.toString() ?: ""

    /** 深度优先找第一个可见、text 或 contentDescription 含 [text] 的节点（不分大小写）。 */
    fun findNodeByText(text: String): NodeHit? {
        // Pre-order walk: a node is checked before its children, so a container whose combined
        // label matches wins over its children. Invisible nodes are not returned, but their
        // children are still searched, and null children are skipped.
        fun walk(n: AccessibilityNodeInfo): NodeHit? {
            val label = labelOf(n)
            if (n.isVisibleToUser && label.contains(text, ignoreCase = true)) {
                val b = Rect().also { n.getBoundsInScreen(it) }
                return NodeHit(b.centerX(), b.centerY(), label)
            }
            for (i in 0 until n.childCount) walk(n.getChild(i) ?: continue)?.let { return it }
            return null
        }
        return walk(rootInActiveWindow ?: return null)
    }

    /**
     * A tap is a 60 ms stroke on a single point.
     */
    suspend fun tap(x: Int, y: Int): Boolean =
        gesture(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, 60)

    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long = 300): Boolean =
        gesture(Path().apply { moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat()) }, durationMs)

    /**
     * 手势结果回调走主线程；调用方若阻塞着主线程（如 CallController 的 runBlocking）就等不到，
     * 所以等待限时，超时算失败。
     */
    private suspend fun gesture(path: Path, durationMs: Long): Boolean = withTimeoutOrNull(durationMs + 1500) {
        suspendCancellableCoroutine { cont ->
            val g = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs)).build()
            val cb = object : GestureResultCallback() {
                // The isActive check keeps a late callback from resuming a continuation that was
                // already cancelled by the timeout.
                override fun onCompleted(d: GestureDescription?) { if (cont.isActive) cont.resume(true) }
                override fun onCancelled(d: GestureDescription?) { if (cont.isActive) cont.resume(false) }
            }
            // When the platform refuses the dispatch, the call resumes false at once without
            // waiting.
            if (!dispatchGesture(g, cb, null)) cont.resume(false)
        }
    } ?: false

    fun pressGlobal(action: Int): Boolean = performGlobalAction(action)

    /** 往当前输入焦点所在的可编辑框里整段写入文字（替换原内容）。 */
    fun typeText(text: String): Boolean {
        // Only the node holding input focus is used, and only if it is editable; ACTION_SET_TEXT
        // replaces its whole content.
        val n = findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable } ?: return false
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        return n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    companion object {
        /**
         * Volatile because tool threads read it while the service callbacks write it.
         */
        @Volatile var instance: AgentAccessibilityService? = null

        fun isEnabled(): Boolean = instance != null

        /** 当前窗口的文字树：每个带文字的节点一行，按深度缩进，后跟边界中心点。 */
        fun dumpText(): String {
            // Throws when the service is off or there is no window, unlike findNodeByText, which
            // returns null.
            val s = instance ?: throw IllegalStateException("accessibility service is off")
            val root = s.rootInActiveWindow ?: throw IllegalStateException("no active window")
            val sb = StringBuilder()
            fun walk(n: AccessibilityNodeInfo, depth: Int) {
                val label = labelOf(n)
                // Only labelled nodes are printed, but unlabelled ancestors still add depth. A
                // labelled grandchild of the root prints as four spaces, its label, then "(x,y)".
                if (label.isNotBlank()) {
                    val b = Rect().also { n.getBoundsInScreen(it) }
                    sb.append("  ".repeat(depth)).append(label)
                        .append(" (").append(b.centerX()).append(',').append(b.centerY()).append(")\n")
                }
                for (i in 0 until n.childCount) walk(n.getChild(i) ?: continue, depth + 1)
            }
            walk(root, 0)
            return sb.toString()
        }

        /** text 和 contentDescription 拼在一起（相同时只留一个）。 */
        private fun labelOf(n: AccessibilityNodeInfo): String =
            listOfNotNull(n.text, n.contentDescription).map { it.toString().trim() }
                .filter { it.isNotEmpty() }.distinct().joinToString(" | ")
    }
}
