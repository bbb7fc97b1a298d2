/*
 * Runs scheduled items end to end. fire() points the agent at a ProviderStub server, stores the
 * items and lets ScheduleAlarmScheduler arm an alarm. It hands that alarm's intent to
 * ScheduleAlarmReceiver, starts the ScheduleRunService the receiver requested, and polls until the
 * service stops itself. The tests then read each item's result fields, the posted notifications,
 * the wake lock and the re-armed alarm. Every item's task prompt calls returnToChinai, so a run
 * that reaches the provider ends with the tool-result text held in answer.
 */
package com.mellelio.android.device

import android.app.*
import com.mellelio.android.App
import com.mellelio.android.server.ScheduleTiming
import com.mellelio.stub.ProviderStub
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ScheduleRunServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The day key is taken once when the test starts; an item whose last_run_day equals it must
     * keep its old result.
     */
    private val today = ScheduleTiming.dayKey(System.currentTimeMillis())
    private val answer = "工具结果：\n[returnToChinai] 好的，结束后回到 MelleLio。"
    /**
     * The stub accepts only the key "k". The failing-agent test relies on this by passing a
     * different key.
     */
    private val stub = ProviderStub.start(port = 0, apiKey = "k")

    @After fun tearDown() = stub.stop()

    /** Stores the items, arms and delivers the alarm; the items once the service has stopped itself. */
    private fun fire(vararg items: String, key: String = "k"): Map<String, JSONObject> {
        App.instance.agent.apply { baseUrl = stub.baseUrl; apiKey = key; modelName = "stub-model" }
        App.instance.schedule.replaceAll(items.map { Json.parseToJsonElement(it).jsonObject })
        ScheduleAlarmScheduler.reschedule(app)
        ScheduleAlarmReceiver().onReceive(app, shadowOf(alarms.getNextScheduledAlarm()!!.operation).savedIntent)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScheduleRunService::class.java.name, started.component!!.className)
        val svc = shadowOf(Robolectric.buildService(ScheduleRunService::class.java, started).create().startCommand(0, 1).get())
        // The run finishes off the test thread, so the loop checks isStoppedBySelf every 50 ms for
        // up to 30 s before the assertion.
        val deadline = System.currentTimeMillis() + 30_000
        while (!svc.isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(svc.isStoppedBySelf)
        // Each kotlinx JsonObject is converted to an org.json JSONObject through its text form,
        // then keyed by its id.
        return App.instance.schedule.all().map { JSONObject(it.toString()) }.associateBy { it.getString("id") }
    }

    private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * The default time condition is 00:00, which has already passed on any day, so such an item is
     * due unless it already ran today. extra is inserted just before the closing brace.
     */
    private fun item(id: String, cond: String = """{"type":"time","when":"00:00"}""", extra: String = "") =
        """{"id":"$id","title":"$id","task_prompt":"call returnToChinai {}","condition":$cond,"status":"pending"$extra}"""

    @Test fun runsOnlyDueItemsWritesBackNotifiesAndRearms() {
        // Three cases. "due" runs. "ranToday" already carries today's last_run_day and must keep
        // "old". "manual" has an event condition, which the alarm run leaves untouched.
        val byId = fire(item("due"), item("ranToday", extra = ""","last_run_day":"$today","result":"old""""),
            item("manual", """{"type":"event"}"""))
        val due = byId.getValue("due")
        assertEquals(listOf(answer, today, true), listOf(due.get("result"), due.get("last_run_day"), due.has("ran_at")))
        assertEquals("old", byId.getValue("ranToday").get("result"))
        assertFalse(byId.getValue("manual").has("result"))

        assertTrue(notified().toString(), "日程「due」已执行" in notified())
        // The wake lock taken for the run must be released by the time the service stops itself.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // After the run, the armed alarm must match the next trigger ScheduleTiming computes from
        // the written-back items.
        assertEquals(ScheduleTiming.nextTriggerAt(App.instance.schedule.all(), System.currentTimeMillis()),
            alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test fun secureLockScreenThatStaysLockedIsReportedFirst() {
        // A locked keyguard on a secure device makes the run put a system notice before the
        // agent's answer.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setKeyguardLocked(true); setIsDeviceSecure(true) }
        val result = fire(item("locked")).getValue("locked").getString("result")
        assertTrue(result, result.startsWith("【系统】现在是**锁屏且设了密码**") && result.endsWith(answer))
    }

    @Test fun aRunWhoseAgentFailsIsNotifiedAsFailed() {
        // The stub rejects "wrong", so the agent call fails, the result carries the error prefix,
        // and the failure notifications are posted.
        val result = fire(item("bad"), key = "wrong").getValue("bad").getString("result")
        assertTrue(result, result.startsWith("执行出错："))
        assertTrue(notified().toString(), notified().containsAll(listOf("日程「bad」执行失败", "执行失败")))
    }
}
