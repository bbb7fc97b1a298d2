/*
 * Posts an incoming message through StatusNotifier.incoming and checks the single notification
 * that results. Its title must contain the sender name and its text must be the message,
 * unchanged.
 */
package com.mellelio.android.device

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusNotifierTest {
    @Test fun incomingPostsMessage() {
        val app = RuntimeEnvironment.getApplication()
        StatusNotifier.incoming(app, "书房电脑", "晚饭好了")
        // single() fails if incoming posted no notification or more than one.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("书房电脑"))
        assertEquals("晚饭好了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
