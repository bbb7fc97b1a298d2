/*
 * Builds the system prompt from real Storage, ScreenCapture and MemoryStore objects. It checks two
 * inputs that change the prompt: saved memories, and whether the provider searches the web itself.
 */
package com.mellelio.android.agent

import android.app.Application
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// 用普通 Application：不启动 App.onCreate 里的服务器等
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemPromptTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val memory = MemoryStore(File(ctx.filesDir, "mem-test"))

    private fun build(searchInside: Boolean) =
        SystemPrompt.build(Storage(ctx), ScreenCapture(ctx), memory, searchInside)

    @Test
    fun memoryEntriesAppear() {
        // With no entries the prompt has no long-term memory section at all; one appended entry
        // makes its text appear.
        assertFalse(build(false).contains("长期记忆"))
        memory.append("用户喜欢喝美式咖啡")
        assertTrue(build(false).contains("用户喜欢喝美式咖啡"))
    }

    @Test
    fun webSearchNoteFollowsTheProvider() {
        // searchInside = false must point the model to the webSearch tool. true must say the
        // server searches automatically, and only true may say so.
        val local = build(false)
        val inside = build(true)
        assertTrue(local.contains("webSearch 搜索"))
        assertTrue(inside.contains("服务端会自动替你联网搜索"))
        assertFalse(local.contains("服务端会自动替你联网搜索"))
    }
}
