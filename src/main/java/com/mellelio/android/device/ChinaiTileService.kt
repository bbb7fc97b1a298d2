package com.mellelio.android.device

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast
import com.mellelio.android.MainActivity

/**
 * One-tap MelleLio entry point in the notification shade. Tapping it toggles the
 * floating overlay: it opens the panel if the overlay is hidden and closes it
 * if it is shown. Requires the "draw over other apps" permission; if it isn't
 * granted yet the user is sent to the system screen for it instead.
 */
class ChinaiTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        render()
    }

    override fun onClick() {
        super.onClick()
        // Without overlay permission the click only redirects to settings and returns, so the
        // saved on/off preference is left unchanged.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先允许 MelleLio 显示在其他应用上层", Toast.LENGTH_LONG).show()
            openOverlaySettings()
            return
        }
        // Read once so the chosen action and the saved preference both come from the same
        // snapshot, even if the overlay changes state meanwhile.
        val wasShown = FloatingOverlay.shown
        try {
            // Close the overlay if it is up, otherwise open the panel.
            val intent = Intent(this, OverlayService::class.java).setAction(
                if (wasShown) OverlayService.ACTION_CLOSE
                else OverlayService.ACTION_PANEL,
            )
            // A service started this way has to call startForeground soon after starting, or the
            // system stops it.
            startForegroundService(intent)
            // Persist the user's on/off choice.
            OverlayPrefs.setEnabled(this, !wasShown)
        } catch (e: Throwable) {
            Toast.makeText(this, "无法启动悬浮窗：${e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
        // Runs even if starting the service failed, so the tile is redrawn after either outcome.
        Handler(Looper.getMainLooper()).postDelayed({ render() }, 400)
    }

    private fun render() {
        // qsTile is null when the tile isn't bound, and then nothing is updated.
        qsTile?.apply {
            state = if (FloatingOverlay.shown) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            label = "MelleLio"
            updateTile()
        }
    }

    private fun openOverlaySettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // On API 34 and later the PendingIntent overload is used, because the Intent overload is
        // deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pi)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    /** Brings up the main app. */
    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pi)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

}
