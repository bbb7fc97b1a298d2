/*
 * Keeps one status notification for a running task under a fixed id, so every post replaces the
 * previous one instead of adding another. start and step post the same ongoing notification with
 * the sync icon, finish swaps it for a dismissible one that cancels itself when tapped, and clear
 * removes it. The channel is created in init, before any post can use it. Every notification opens
 * MainActivity through the same PendingIntent, and bringToFront starts that activity directly.
 */
package com.mellelio.android.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.mellelio.android.MainActivity
import com.mellelio.android.R

/**
 * 正在运行的任务在通知栏里的那一条：start 发出常驻通知，step 更新文字，
 * finish 换成可划掉的完成通知，clear 收掉。
 */
class TaskNotifier(context: Context) {
    private val ctx = context.applicationContext
    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel whose id already exists does not add a second one, so several
     * TaskNotifier instances can coexist. IMPORTANCE_LOW shows the notification without sound.
     */
    init {
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.task_channel_running), NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun start(text: String) = post(ctx.getString(R.string.task_running_title), text, ongoing = true)

    fun step(text: String) = post(ctx.getString(R.string.task_running_title), text, ongoing = true)

    fun finish(ok: Boolean, message: String) =
        post(if (ok) "任务已完成" else "任务失败", message, ongoing = false)

    fun clear() = nm.cancel(NOTIF_ID)

    /** 把主界面带回前台。 */
    fun bringToFront() {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity. REORDER_TO_FRONT brings a running MainActivity forward instead of
        // stacking another one.
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    private fun post(title: String, text: String, ongoing: Boolean) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across all posts.
        // Recent Android versions require a mutability flag, and FLAG_IMMUTABLE supplies it.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Since every post shares NOTIF_ID, setOnlyAlertOnce keeps each step update from alerting
        // again.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_notify_sync else android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .build()
        nm.notify(NOTIF_ID, n)
    }

    private companion object {
        // 与 ScheduleRunService 同一个渠道
        const val CHANNEL = "mellelio_task_running"
        const val NOTIF_ID = 1001
    }
}
