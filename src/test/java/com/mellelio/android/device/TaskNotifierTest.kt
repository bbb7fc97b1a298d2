/*
 * Walks TaskNotifier through its lifecycle on one notification. start posts an ongoing
 * notification, step replaces its text, finish replaces the text and drops the ongoing flag, and
 * clear removes it. Every check uses single(), so each call must update the same notification
 * rather than add another. bringToFront must start MainActivity with FLAG_ACTIVITY_NEW_TASK, which
 * an application context needs to start an activity.
 */
package com.mellelio.android.device

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.mellelio.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskNotifierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * FLAG_ONGOING_EVENT is the bit that keeps a notification from being swiped away, so its
     * presence shows a task is still in progress.
     */
    private val Notification.ongoing get() = flags and Notification.FLAG_ONGOING_EVENT != 0

    @Test fun startStepFinishClear() {
        val n = TaskNotifier(app)
        n.start("正在处理")
        assertTrue(posted.single().ongoing)
        n.step("打开设置")
        assertEquals("打开设置", posted.single().text())
        n.finish(true, "任务已完成")
        assertEquals("任务已完成", posted.single().text())
        assertTrue(!posted.single().ongoing)
        n.clear()
        assertTrue(posted.isEmpty())
    }

    @Test fun bringToFrontStartsMainActivity() {
        TaskNotifier(app).bringToFront()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
