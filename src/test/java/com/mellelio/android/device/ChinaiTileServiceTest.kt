/*
 * Checks what a click on ChinaiTileService does in three overlay states. Without overlay
 * permission the click must send the overlay-permission settings screen through the tile's QS
 * service, start no service, and leave OverlayPrefs disabled. With permission, a click while
 * FloatingOverlay is hidden starts OverlayService with the panel action and enables the
 * preference. A click while the overlay is shown sends the close action and disables the
 * preference. tearDown hides FloatingOverlay because it is static state shared between tests.
 */
package com.mellelio.android.device

import android.app.PendingIntent
import android.provider.Settings
import android.service.quicksettings.TileService
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ChinaiTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = FloatingOverlay.hide()

    @Test fun withoutOverlayPermissionOpensPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false)
        OverlayPrefs.setEnabled(app, false)
        val tile = Robolectric.setupService(ChinaiTileService::class.java)
        // API 34+ hands a PendingIntent to the system QS service; stand one in to catch it.
        val sent = mutableListOf<PendingIntent>()
        val qs = Class.forName("android.service.quicksettings.IQSService")
        // The dynamic proxy implements the hidden IQSService interface. It records the
        // PendingIntent passed as the second argument of startActivity and returns null from every
        // method.
        val fake = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
            if (m.name == "startActivity") sent += args[1] as PendingIntent
            null
        }
        // Reflection puts the proxy into TileService's private mService field, so the tile's calls
        // to the system QS service reach the proxy.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, fake)

        tile.onClick()

        // single() also asserts that exactly one PendingIntent was sent.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(sent.single()).savedIntent.action)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(OverlayPrefs.enabled(app))
    }

    @Test fun opensPanelWhenHiddenAndClosesWhenShown() {
        ShadowSettings.setCanDrawOverlays(true)
        val tile = Robolectric.setupService(ChinaiTileService::class.java)
        OverlayPrefs.setEnabled(app, false)

        tile.onClick()
        val open = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, open.component!!.className)
        assertEquals("com.mellelio.android.action.OVERLAY_PANEL", open.action)
        assertTrue(OverlayPrefs.enabled(app))

        // Showing the overlay directly, without the service, is what makes the next click take the
        // close branch.
        FloatingOverlay.show(app, withPanel = false)
        tile.onClick()
        assertEquals("com.mellelio.android.action.OVERLAY_CLOSE", shadowOf(app).nextStartedService.action)
        assertFalse(OverlayPrefs.enabled(app))
    }
}
