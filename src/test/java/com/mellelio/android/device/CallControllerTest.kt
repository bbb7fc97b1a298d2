/*
 * Drives CallController's auto-answer under Robolectric. ring() turns auto-answer on and pushes a
 * ringing call state through the shadow TelephonyManager, so the callback App registered fires. It
 * then advances the main looper past the answer delay. Each test reads the CallController log
 * lines that start with "auto-answer" to see which answering path ran. With ANSWER_PHONE_CALLS
 * granted the telecom path is expected; without it, a registered AgentAccessibilityService must
 * tap the visible answer node with one gesture. tearDown clears the static service instance so it
 * cannot leak into the next test.
 */
package com.mellelio.android.device

import android.Manifest
import android.graphics.Rect
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityNodeInfo
import com.mellelio.android.App
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    /**
     * Only messages with the "auto-answer" prefix are kept, so other CallController log lines
     * cannot break the exact list comparisons.
     */
    private fun answers() = ShadowLog.getLogsForTag("CallController").map { it.msg }.filter { it.startsWith("auto-answer") }

    @After fun tearDown() { AgentAccessibilityService.instance = null }

    /** Rings through the TelephonyCallback that App registered, then waits out the delay. */
    private fun ring() {
        App.instance.calls.autoAnswer = true
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        main.idle()
        assertEquals(CallController.State.RINGING, App.instance.calls.state)
        // Advancing 2500 ms must produce no answer, while 100 ms more must produce one, so
        // together these steps pin the answer delay between 2500 and 2600 ms.
        main.idleFor(Duration.ofMillis(2500))
        assertTrue(answers().isEmpty())
        main.idleFor(Duration.ofMillis(100))
    }

    @Test fun autoAnswersThroughTelecomWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        ring()
        // ShadowTelecomManager's acceptRingingCall records nothing, so the reply tells which way was taken.
        assertEquals(listOf("auto-answer: 已接听。"), answers())
    }

    @Test fun autoAnswerTapsAnswerButtonWithoutPermission() {
        val svc = Robolectric.setupService(AgentAccessibilityService::class.java)
        AgentAccessibilityService.instance = svc
        // The root node is visible and has on-screen bounds, which gives the service a point to
        // tap; the single-gesture check at the end depends on that.
        shadowOf(svc).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
            text = "接听"; isVisibleToUser = true; setBoundsInScreen(Rect(100, 1800, 300, 1900))
        })
        ring()
        assertEquals(listOf("auto-answer: 已通过无障碍点击「接听」接听。"), answers())
        assertEquals(1, shadowOf(svc).gesturesDispatched.size)
    }
}
