/*
 * Starts OverlayService with the panel action and checks that an OverlayPill is added to the
 * window manager and that FloatingOverlay.shown becomes true. A second start command with the
 * close action must remove every view, clear the shown flag and make the service stop itself.
 * tearDown hides the overlay in case an assertion fails before the close.
 */
package com.mellelio.android.device

import android.content.Intent
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    @After fun tearDown() = FloatingOverlay.hide()

    @Test fun panelAddsPillAndCloseRemovesIt() {
        val ctl = Robolectric.buildService(OverlayService::class.java, Intent(OverlayService.ACTION_PANEL))
        val svc = ctl.create().startCommand(0, 1).get()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
        assertTrue(wm.views.any { it is OverlayPill })
        assertTrue(FloatingOverlay.shown)

        // withIntent reuses the same controller, so the close command reaches the service instance
        // that added the pill.
        ctl.withIntent(Intent(OverlayService.ACTION_CLOSE)).startCommand(0, 2)
        assertTrue(wm.views.isEmpty())
        assertFalse(FloatingOverlay.shown)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
