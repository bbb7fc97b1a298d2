/*
 * Starts ScheduleRunService in the foreground when it receives the scheduler's fire action, and
 * ignores any other broadcast.
 */
package com.mellelio.android.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 日程闹钟到点：启动前台服务 ScheduleRunService 去执行。 */
class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ScheduleAlarmScheduler.ACTION_FIRE) return
        context.startForegroundService(Intent(context, ScheduleRunService::class.java))
    }
}
