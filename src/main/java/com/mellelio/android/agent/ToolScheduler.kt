/*
 * Splits one turn's tool calls into batches of request indexes. Runs of consecutive read-only
 * calls share a batch that can run concurrently, and every other call gets a batch of its own.
 * Flattening the result gives back the original order.
 */
package com.mellelio.android.agent

/**
 * 一轮工具调用的执行计划：相邻的只读、不碰屏幕的调用并成一批并发跑；
 * 屏幕动作和写操作各自单独一批，按请求顺序执行。
 */
object ToolScheduler {
    private val READ_ONLY = setOf("webSearch", "fetchUrl", "readFile", "listDir", "callStatus")

    /** 返回若干批请求下标；依次展开即原请求顺序。 */
    fun plan(toolNames: List<String>): List<List<Int>> {
        val batches = ArrayList<List<Int>>()
        var cur = ArrayList<Int>()
        for ((i, name) in toolNames.withIndex()) {
            // A read-only call extends the open batch.
            if (name in READ_ONLY) { cur.add(i); continue }
            // Any other call closes the open batch and becomes a single batch. For example,
            // [readFile, listDir, tap, fetchUrl] gives [[0,1],[2],[3]].
            if (cur.isNotEmpty()) { batches.add(cur); cur = ArrayList() }
            batches.add(listOf(i))
        }
        // Flushes trailing read-only calls; an empty input gives no batches.
        if (cur.isNotEmpty()) batches.add(cur)
        return batches
    }
}
