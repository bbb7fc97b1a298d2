/*
 * Foreground service that, on each start, wakes the CPU and screen, collects every schedule entry
 * that ScheduleTiming.isDue reports as due, runs each entry's prompt through the agent, and writes
 * the trimmed output back into that entry. A finally block then releases the wake locks,
 * reschedules the next alarm and stops the service, whether or not the run succeeded. The work
 * runs on an IO coroutine scope owned by the service. The wake-lock fields are shared by that
 * coroutine, releaseWakeLocks and onDestroy. The lock-screen notice is worked out once per start
 * and applied to every due entry.
 */
package com.mellelio.android.device

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mellelio.android.App
import com.mellelio.android.R
import com.mellelio.android.server.ScheduleTiming
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 日程的后台执行服务。
 *
 * 流程：点亮屏幕+CPU 锁 → 取出所有到点项 → 逐项跑 Agent
 *      → 写回结果并报完成通知 → 释放锁、重排下一闹钟、停服务。
 */
class ScheduleRunService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. onDestroy cancels the scope,
     * which stops an unfinished run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var cpuLock: PowerManager.WakeLock? = null
    private var screenLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 先进入前台，再做耗时操作
        startForegroundCompat()

        val app = application as App
        scope.launch {
            // The notice is compared by string equality with LOCKED_SECURE, so only the
            // secure-lock case tries an automatic unlock.
            var lockedNotice = wakeUpForTask()
            // 设了密码时先尝试自动解锁，解锁成功就不加告警
            if (lockedNotice == LOCKED_SECURE) {
                val r = ScreenUnlocker.unlock(this@ScheduleRunService)
                Log.i(TAG, "auto-unlock: $r")
                // Clearing the notice removes both the result prefix and the prompt prefix for
                // every remaining entry.
                if (r is ScreenUnlocker.Result.Unlocked) lockedNotice = ""
            }
            try {
                // The time is read once, so isDue and the stored dayKey use the same instant, even
                // if the loop runs past midnight.
                val now = System.currentTimeMillis()
                val due = app.schedule.all().filter { s ->
                    ScheduleTiming.isDue(s, now, s.stringOrEmpty("last_run_day"))
                }
                Log.i(TAG, "due items: ${due.size}")
                for (s in due) {
                    val id = s.stringOrEmpty("id")
                    val taskPrompt = s.stringOrEmpty("task_prompt")
                    val title = s.stringOrEmpty("title").ifBlank { "日程" }
                    // An entry without an id or prompt is skipped with no notification and no
                    // write-back, so its last_run_day stays unchanged.
                    if (id.isBlank() || taskPrompt.isBlank()) continue

                    app.notifier.start("日程执行中：$title")
                    OverlayService.autoShow(this@ScheduleRunService)
                    StatusNotifier.running(this@ScheduleRunService, "日程：$title")

                    // 锁屏时结果里先记下告警首行，prompt 前拼上完整告警
                    val taskBuf = StringBuilder()
                    if (lockedNotice.isNotEmpty()) {
                        // Only the notice's first line goes into the result, so the stored text
                        // shows the lock state while the full warning goes to the model.
                        taskBuf.append(lockedNotice.lines().first())
                        taskBuf.append('\n')
                    }
                    val fullPrompt = if (lockedNotice.isEmpty()) taskPrompt else "$lockedNotice\n\n$taskPrompt"

                    var failed: Throwable? = null
                    try {
                        // The agent gets a single user message. Each non-JSON line is appended
                        // exactly as received, with no separator added.
                        app.agent.runTurn(listOf("user" to fullPrompt)) { line ->
                            if (line.trimStart().startsWith("{")) {
                                // 以 { 开头的 JSON 事件行不写进日程结果
                            } else {
                                taskBuf.append(line)
                            }
                        }
                    } catch (e: Throwable) {
                        // The failure is recorded rather than rethrown, so the remaining due
                        // entries still run.
                        failed = e
                    }
                    if (failed != null) taskBuf.append("执行出错：").append(failed.message)

                    // The output is trimmed and then cut to 200 characters. For example, 350
                    // characters of output keeps only the first 200.
                    val result = taskBuf.toString().trim().take(200)
                    app.schedule.mutate { arr ->
                        val idx = arr.indexOfFirst { it.optString("id") == id }
                        if (idx >= 0) {
                            val old = arr[idx]
                            // The entry is rebuilt with every key except the three run fields,
                            // which are then written fresh, so each appears exactly once.
                            arr[idx] = buildJsonObject {
                                old.forEach { (k, v) ->
                                    if (k != "result" && k != "ran_at" && k != "last_run_day") put(k, v)
                                }
                                put("result", result)
                                put("ran_at", nowText())
                                // This day key is what isDue receives on later runs.
                                put("last_run_day", ScheduleTiming.dayKey(now))
                            }
                        }
                    }

                    app.notifier.finish(failed == null, "日程「$title」" + if (failed == null) "已执行" else "执行失败")
                    StatusNotifier.finish(this@ScheduleRunService, failed == null)
                }
            } catch (e: Throwable) {
                // An exception here, for example from all() or mutate, ends the loop, and the
                // remaining entries are not run in this pass.
                Log.e(TAG, "scheduled run failed", e)
            } finally {
                // Cleanup happens in this order: locks first, then the next alarm, then stopping
                // the service.
                releaseWakeLocks()
                ScheduleAlarmScheduler.reschedule(this@ScheduleRunService)
                stopSelf()
            }
        }
        // The system does not recreate the service after it is killed, so the next run depends on
        // the rescheduled alarm.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Calling this again is harmless, because releaseWakeLocks checks isHeld and nulls the
        // fields.
        releaseWakeLocks()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * 唤醒 + 点屏，返回需要在 prompt 头部追加的锁屏告警（未锁屏或出错时为空串）。
     */
    private fun wakeUpForTask(): String {
        // Any failure gives an empty notice, so tasks then run as if the screen were unlocked.
        return try {
            // 先拿 CPU 锁
            val pm = getSystemService(PowerManager::class.java)!!
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mellelio:schedule").apply {
                // Without reference counting, a single release drops the lock however often it was
                // acquired.
                setReferenceCounted(false)
                // The timeout frees the lock even if a release is never reached.
                acquire(WAKE_TIMEOUT_MS)
            }
            @Suppress("DEPRECATION")
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
            screenLock = pm.newWakeLock(flags, "mellelio:screen").apply {
                setReferenceCounted(false)
                acquire(WAKE_TIMEOUT_MS)
            }

            val kgm = getSystemService(KeyguardManager::class.java)
            // A missing KeyguardManager counts the same as an unlocked device.
            if (kgm == null || !kgm.isKeyguardLocked) return ""

            if (kgm.isDeviceSecure) {
                LOCKED_SECURE
            } else {
                LOCKED_SWIPE   // 上滑能解的锁屏，告警让模型 swipe
            }
        } catch (e: Throwable) {
            Log.w(TAG, "wake-up failed", e)
            ""
        }
    }

    private fun releaseWakeLocks() {
        // Each release sits in its own try, so a failure on the screen lock still lets the CPU
        // lock be released.
        try { if (screenLock?.isHeld == true) screenLock?.release() } catch (_: Throwable) {}
        try { if (cpuLock?.isHeld == true) cpuLock?.release() } catch (_: Throwable) {}
        screenLock = null
        cpuLock = null
    }

    private fun JsonObject.stringOrEmpty(key: String): String = optString(key) ?: ""
    /**
     * This returns null for a missing key, a JSON null, or a non-primitive value, because
     * jsonPrimitive throws on the last one and the exception is caught.
     */
    private fun JsonObject.optString(key: String): String? = try {
        this[key]?.jsonPrimitive?.contentOrNull
    } catch (_: Throwable) { null }

    /**
     * Year and seconds are left out, and the device's default locale is used.
     */
    private fun nowText(): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.task_channel_running), NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                },
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.task_running_title))
            .setContentText(getString(R.string.schedule_running))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setSilent(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The data-sync type is only passed on API 34 and above. On API 29 through 33 the type
            // is 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            }
            startForeground(NOTIF_ID, notification, type)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private companion object {
        const val TAG = "ScheduleRunService"
        const val CHANNEL = "mellelio_task_running"
        /**
         * Every start reuses this fixed id, so repeated runs update a single notification.
         */
        const val NOTIF_ID = 1004
        // 唤醒锁超时上限（15 分钟）
        const val WAKE_TIMEOUT_MS = 15L * 60L * 1000L

        // 锁屏但没设密码：告警让模型先上滑解锁
        val LOCKED_SWIPE =
            "【系统】现在是**锁屏**状态，但设备没设密码（滑动即可解锁）。需要界面操作时，先 swipe 从底部往上滑解锁，再继续任务。"

        // 锁屏且设了密码：先尝试自动解锁，失败再告警让模型 returnToChinai
        val LOCKED_SECURE =
            "【系统】现在是**锁屏且设了密码**，无障碍无法绕过解锁。只做不需要看屏幕/点屏幕的部分；需要界面的步骤直接跳过并说明原因，最后调用 returnToChinai 让用户看到结果。不要假装已经完成了界面操作。"
    }
}
