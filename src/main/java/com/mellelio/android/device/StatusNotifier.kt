/*
 * Posts two kinds of notification, each on its own channel and with a fixed id so a new post
 * replaces the old one. One is the agent's running or finished status, which also colours the
 * overlay pill. The other is a notice for messages that arrive over the local network. Status
 * posts stay quiet, while network messages use default importance so the user is alerted.
 */
package com.mellelio.android.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * 运行状态通知（运行中/已结束），同时设置悬浮药丸的圆点颜色；
 * 另有一条通知提示局域网收到的消息。
 */
object StatusNotifier {
    private const val STATUS_CHANNEL = "mellelio_status"
    private const val LAN_CHANNEL = "mellelio_lan"
    private const val STATUS_ID = 1002
    private const val LAN_ID = 1003

    fun running(ctx: Context, text: String) {
        // Sets the pill to running before the ongoing notification is posted.
        FloatingOverlay.setState(running = true, failed = false)
        post(ctx, STATUS_CHANNEL, STATUS_ID, "MelleLio 运行中", text, ongoing = true)
    }

    fun finish(ctx: Context, ok: Boolean) {
        // The pill shows failure only when ok is false, and the finished notice replaces the
        // running one because both use STATUS_ID.
        FloatingOverlay.setState(running = false, failed = !ok)
        post(ctx, STATUS_CHANNEL, STATUS_ID, "MelleLio", if (ok) "已完成" else "执行失败", ongoing = false)
    }

    /**
     * Every message reuses LAN_ID, so a new message replaces the previous one.
     */
    fun incoming(ctx: Context, from: String, text: String) =
        post(ctx, LAN_CHANNEL, LAN_ID, "来自 $from 的消息", text, ongoing = false)

    private fun post(ctx: Context, channel: String, id: Int, title: String, text: String, ongoing: Boolean) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 状态通知静默；局域网消息要提醒
        val important = channel == LAN_CHANNEL
        // The channel is created on every post; repeating it for an existing id does not add
        // another channel.
        nm.createNotificationChannel(
            NotificationChannel(
                channel, if (important) "局域网消息" else "运行状态",
                if (important) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(if (important) android.R.drawable.stat_notify_chat else android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(!important)
            .build()
        nm.notify(id, n)
    }
}
