/*
 * Covers whether the agent returns to its own screen after a turn. An explicit decision always
 * wins; otherwise it returns unless something was left running. KeepFocus.shouldStay decides "left
 * running" from the turn's tool calls and its final reply.
 */
package com.mellelio.android.agent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeepFocusTest {
    @Test
    fun explicitDecisionWins() {
        assertTrue(resolveReturnFocus(decision = true, leftSomethingRunning = true))
        assertFalse(resolveReturnFocus(decision = false, leftSomethingRunning = false))
    }

    @Test
    fun withoutDecisionReturnUnlessSomethingIsRunning() {
        assertTrue(resolveReturnFocus(decision = null, leftSomethingRunning = false))
        assertFalse(resolveReturnFocus(decision = null, leftSomethingRunning = true))
    }

    @Test
    fun openingMediaOrAnsweringACallKeepsFocus() {
        // Launching a media app, answering a call, or a reply saying playback has started each
        // keep focus.
        assertTrue(KeepFocus.shouldStay(listOf("launchApp" to "{\"app\":\"哔哩哔哩 bilibili\"}"), ""))
        assertTrue(KeepFocus.shouldStay(listOf("answerCall" to "{}"), ""))
        assertTrue(KeepFocus.shouldStay(listOf("tap" to "{\"x\":1,\"y\":2}"), "已经开始播放周杰伦的歌。"))
    }

    @Test
    fun ordinaryWorkDoesNotKeepFocus() {
        assertFalse(KeepFocus.shouldStay(listOf("launchApp" to "{\"app\":\"设置\"}", "tapText" to "{\"text\":\"WLAN\"}"), "已打开 WLAN 设置。"))
        assertFalse(KeepFocus.shouldStay(listOf("webSearch" to "{\"query\":\"最新音乐排行\"}"), "排行如下。"))
    }
}
