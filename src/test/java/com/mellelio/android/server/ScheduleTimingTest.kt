/*
 * Checks ScheduleTiming's pure functions against a fixed local clock of 10:30 on one day, built
 * with Calendar. The items are JSON objects shaped like stored schedule entries, and no Android
 * runtime is involved.
 */
package com.mellelio.android.server

import java.util.Calendar
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTimingTest {
    /**
     * Builds a local time on a fixed day with seconds and milliseconds zeroed, so minute
     * boundaries compare exactly.
     */
    private fun at(h: Int, m: Int): Long = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, 10, h, m, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * A null whenv leaves out the condition entirely. status and last_run_day are always or
     * optionally added.
     */
    private fun item(whenv: String?, type: String = "time", status: String = "pending", ranDay: String? = null): JsonObject =
        buildJsonObject {
            put("status", status)
            if (whenv != null) put("condition", buildJsonObject { put("type", type); put("when", whenv) })
            if (ranDay != null) put("last_run_day", ranDay)
        }

    @Test
    fun isDueOnlyForPendingTimeItemsPastTheirMinuteNotYetRunToday() {
        val now = at(10, 30)
        val today = ScheduleTiming.dayKey(now)
        // The third argument acts as the last run day: empty or an earlier day allows a run, while
        // today blocks it. A leading space in the time is tolerated, but 9:00 and 24:00 are
        // rejected.
        assertTrue(ScheduleTiming.isDue(item("09:00"), now, ""))
        assertTrue(ScheduleTiming.isDue(item(" 10:30"), now, "2026-03-09"))
        assertFalse(ScheduleTiming.isDue(item("11:00"), now, ""))
        assertFalse(ScheduleTiming.isDue(item("09:00"), now, today))
        assertFalse(ScheduleTiming.isDue(item("09:00", status = "done"), now, ""))
        assertFalse(ScheduleTiming.isDue(item("09:00", type = "event"), now, ""))
        assertFalse(ScheduleTiming.isDue(item("9:00"), now, ""))
        assertFalse(ScheduleTiming.isDue(item("24:00"), now, ""))
        assertFalse(ScheduleTiming.isDue(item(null), now, ""))
    }

    @Test
    fun nextTriggerIsTheEarliestOfTodayOrTomorrow() {
        val now = at(10, 30)
        val today = ScheduleTiming.dayKey(now)
        assertEquals(at(11, 0), ScheduleTiming.nextTriggerAt(listOf(item("11:00"), item("12:00")), now))
        // By 10:30, 09:00 has passed, so the next trigger is tomorrow's 9:00, 24 hours after
        // today's.
        val tomorrow9 = at(9, 0) + 24 * 3600_000L
        assertEquals(tomorrow9, ScheduleTiming.nextTriggerAt(listOf(item("09:00")), now))
        // An item already run today moves to tomorrow, even though 11:00 is still ahead.
        assertEquals(at(11, 0) + 24 * 3600_000L, ScheduleTiming.nextTriggerAt(listOf(item("11:00", ranDay = today)), now))
        assertNull(ScheduleTiming.nextTriggerAt(listOf(item("11:00", status = "done"), item("bad"), item(null)), now))
    }

    @Test
    fun describeDelayFoldsMinutesIntoDaysAndHours() {
        // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second, and the seconds are dropped. A
        // negative delay, here 0 minus 5,000, shows as 0分.
        assertEquals("1天1小时1分", ScheduleTiming.describeDelay(0, 90_061_000))
        assertEquals("2小时0分", ScheduleTiming.describeDelay(0, 7_200_000))
        assertEquals("0分", ScheduleTiming.describeDelay(5_000, 0))
    }
}
