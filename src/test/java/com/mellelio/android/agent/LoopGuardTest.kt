/*
 * Checks LoopGuard's count of identical consecutive calls, keyed as "name|args". The first two
 * calls PROCEED, the third through fifth WARN, and the sixth ABORTs. Any different key resets the
 * count to 1.
 */
package com.mellelio.android.agent

import com.mellelio.android.agent.LoopGuard.Decision.ABORT
import com.mellelio.android.agent.LoopGuard.Decision.PROCEED
import com.mellelio.android.agent.LoopGuard.Decision.WARN
import org.junit.Assert.assertEquals
import org.junit.Test

class LoopGuardTest {
    @Test
    fun repeatedCallWarnsThenAborts() {
        val guard = LoopGuard()
        val decisions = (1..6).map { guard.record("tap|{\"x\":1,\"y\":2}") }
        assertEquals(listOf(PROCEED, PROCEED, WARN, WARN, WARN, ABORT), decisions)
        assertEquals(6, guard.consecutive)
    }

    @Test
    fun differentCallResetsTheCount() {
        val guard = LoopGuard()
        repeat(3) { guard.record("scroll|down") }
        assertEquals(PROCEED, guard.record("look|{}"))
        assertEquals(1, guard.consecutive)
        // After the reset, the earlier key starts over at PROCEED.
        assertEquals(PROCEED, guard.record("scroll|down"))
    }
}
