/*
 * Checks how ToolScheduler batches a round's tool calls. Adjacent read-only calls share a batch,
 * screen actions and writes run alone, and flattening the plan gives back the request order.
 */
package com.mellelio.android.agent

import org.junit.Assert.assertEquals
import org.junit.Test

class ToolSchedulerTest {
    @Test
    fun adjacentReadOnlyCallsShareABatch() {
        assertEquals(listOf(listOf(0, 1, 2)), ToolScheduler.plan(listOf("webSearch", "fetchUrl", "readFile")))
    }

    @Test
    fun screenActionsAndWritesRunAloneInRequestOrder() {
        val names = listOf("tap", "webSearch", "listDir", "writeFile", "readFile", "look", "fetchUrl")
        val plan = ToolScheduler.plan(names)
        // readFile and fetchUrl end up alone only because their neighbours are a non-read-only
        // call or the end of the list.
        assertEquals(listOf(listOf(0), listOf(1, 2), listOf(3), listOf(4), listOf(5), listOf(6)), plan)
        // 展开后就是请求顺序，结果按原顺序回填
        assertEquals(names.indices.toList(), plan.flatten())
    }
}
