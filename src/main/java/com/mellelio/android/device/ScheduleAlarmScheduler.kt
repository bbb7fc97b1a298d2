package com.mellelio.android.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.mellelio.android.App
import com.mellelio.android.server.ScheduleTiming

/**
 * Keeps a single AlarmManager alarm pointed at the *next* schedule trigger.
 *
 * Each reschedule replaces the previous alarm with one for the earliest upcoming trigger (or none).
 * The alarm should fire even in Doze, so setExactAndAllowWhileIdle is used when exact alarms are
 * permitted. If exact isn't permitted we fall back to setAndAllowWhileIdle: the trigger may slip
 * a little under Doze, but it still fires.
 */
object ScheduleAlarmScheduler {
    private const val TAG = "ScheduleAlarm"
    const val ACTION_FIRE = "com.mellelio.android.action.SCHEDULE_FIRE"
    private const val REQ = 8801

    /** Point the alarm at the next enabled trigger, or cancel it if there is none. Idempotent. */
    fun reschedule(ctx: Context) {
        val app = ctx.applicationContext as? App ?: return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // A failed schedule read counts as no schedules, which clears the alarm.
        val all = runCatching { app.schedule.all() }.getOrDefault(emptyList())
        val nextMs = ScheduleTiming.nextTriggerAt(all, System.currentTimeMillis())
        if (nextMs == null) {
            am.cancel(pending(ctx))
            Log.i(TAG, "no upcoming schedule; alarm cleared")
            return
        }
        val pi = pending(ctx)
        // True below API 31, or when the user still allows exact alarms.
        val exact = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
        runCatching {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, pi)
        }.onFailure { e ->
            Log.w(TAG, "exact alarm refused, falling back to inexact", e)
            // The exact call can still throw if permission is revoked after the check. If this
            // retry also fails, no alarm is set.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, pi) }
        }
        Log.i(TAG, "next schedule in ${ScheduleTiming.describeDelay(System.currentTimeMillis(), nextMs)} (${if (exact) "exact" else "inexact"})")
    }

    /** Best-effort cancel of the alarm. */
    fun cancel(ctx: Context) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pending(ctx))
    }

    /** Whether exact scheduling is currently permitted (API 31+ can be denied by the user). */
    fun canScheduleExact(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        // Treats a failing check as not permitted.
        return runCatching { am.canScheduleExactAlarms() }.getOrDefault(false)
    }

    private fun pending(ctx: Context): PendingIntent {
        // Same request code, component and action each time, so the PendingIntent matches the
        // earlier one: setting replaces the previous alarm and cancel finds it.
        val intent = Intent(ctx, ScheduleAlarmReceiver::class.java).setAction(ACTION_FIRE)
        return PendingIntent.getBroadcast(
            ctx, REQ, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
