/*
 * Foreground service that hosts the floating overlay. Every start first posts its own
 * low-importance notification and enters the foreground, then acts on the intent: the panel action
 * shows pill plus panel, the pill action shows only the pill, and anything else hides everything
 * and stops the service. autoShow starts it with the pill action when the overlay is enabled,
 * permitted and not already showing.
 */
package com.mellelio.android.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 前台服务，托着悬浮层（[FloatingOverlay]）。
 * OVERLAY_PANEL 显示药丸+面板，OVERLAY_PILL 只显示药丸，OVERLAY_CLOSE 移除并停掉服务。
 */
class OverlayService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 由 startForegroundService 启动，必须先进前台
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "悬浮窗", NotificationManager.IMPORTANCE_MIN),
        )
        // Built and posted before the action is handled, even for close, because a service started
        // with startForegroundService has to enter the foreground.
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("MelleLio 悬浮窗")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // From Q on, the foreground service type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, n)
        }
        // A null intent or an unknown action takes the close path.
        when (intent?.action) {
            ACTION_PANEL -> FloatingOverlay.show(this, withPanel = true)
            ACTION_PILL -> FloatingOverlay.show(this, withPanel = false)
            else -> { FloatingOverlay.hide(); stopSelf() }   // OVERLAY_CLOSE
        }
        // Not restarted after the system kills it; the overlay returns only on a new start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the overlay views when the service goes away for any reason.
        FloatingOverlay.hide()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "OverlayService"
        private const val CHANNEL = "mellelio_overlay"
        private const val NOTIF_ID = 1005
        const val ACTION_PANEL = "com.mellelio.android.action.OVERLAY_PANEL"
        const val ACTION_CLOSE = "com.mellelio.android.action.OVERLAY_CLOSE"
        const val ACTION_PILL = "com.mellelio.android.action.OVERLAY_PILL"

        /** 任务期间自动显示药丸：浮层开关开着、有悬浮窗权限、且还没显示时。 */
        fun autoShow(ctx: Context) {
            // Returns without starting when the pill is already shown, the overlay preference is
            // off, or the draw-over-apps permission is missing.
            if (FloatingOverlay.shown || !OverlayPrefs.enabled(ctx) || !Settings.canDrawOverlays(ctx)) return
            // A refused start is logged instead of thrown, so the calling task keeps running.
            runCatching { ctx.startForegroundService(Intent(ctx, OverlayService::class.java).setAction(ACTION_PILL)) }
                .onFailure { Log.w(TAG, "cannot start overlay", it) }
        }
    }
}
