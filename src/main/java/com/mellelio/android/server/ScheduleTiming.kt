/*
 * Decides whether a schedule item with a daily time condition should fire now, and finds the
 * earliest upcoming firing among a list of items. It also builds readable descriptions of
 * conditions and delays. Items are JSON objects carrying status, a condition object with type and
 * when, and last_run_day. isDue and nextTriggerAt apply the same filters (not done, type time, a
 * valid HH:mm) and both treat a last-run day equal to today's dayKey as already run. isDue stays
 * true for the rest of the day until the caller's last-run day equals today's dayKey.
 */
package com.mellelio.android.server

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 定时任务的时间判定 + 下次触发时间计算。
 *
 * 条件：`{type:"time", when:"HH:mm"}` —— 到时执行；`{type:"event"}` /
 * `{type:"cron"}` 暂不支持，仅手动执行。
 *
 * 防重复靠 `last_run_day`（一天只触发一次）。
 */
object ScheduleTiming {
    private const val DAY_MS = 86_400_000L

    /** 本地日历「今天」的标签（yyyy-MM-dd），用于 last_run_day 判定。 */
    fun dayKey(nowMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(nowMs))

    /** 本地时钟「当前分钟」(HH:mm)。 */
    fun minuteKey(nowMs: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).format(Date(nowMs))

    /**
     * Accepts a two-digit hour 00–23 and a minute 00–59. The fixed width lets HH:mm strings be
     * compared as plain text.
     */
    val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /**
     * 是否到点且今天首次执行。[lastRunDay] 是该任务上次执行的 dayKey。
     * 仅 time 条件、HH:mm 合法、非 done 时参与。
     */
    fun isDue(item: JsonObject, nowMs: Long, lastRunDay: String): Boolean {
        val status = item["status"]?.jsonPrimitive?.contentOrNull
        if (status == "done") return false
        val cond = item["condition"] as? JsonObject ?: return false
        if (cond["type"]?.jsonPrimitive?.contentOrNull != "time") return false
        val whenv = cond["when"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (!HHMM.matches(whenv)) return false
        if (lastRunDay == dayKey(nowMs)) return false          // 今天已跑过，防重
        // This is a text comparison of zero-padded times. With when 08:30, 08:29 gives false and
        // 09:15 gives true, so a missed minute still fires later that same day.
        return minuteKey(nowMs) >= whenv                       // 到点（含补触）
    }

    /** 人可读的触发条件描述。 */
    fun describe(item: JsonObject): String {
        val cond = item["condition"] as? JsonObject ?: return "无触发条件（仅手动执行）"
        return when (cond["type"]?.jsonPrimitive?.contentOrNull) {
            "time" -> {
                val w = cond["when"]?.jsonPrimitive?.contentOrNull?.trim()
                if (w != null && HHMM.matches(w)) "每天 $w 自动执行" else "时间格式不支持（仅手动执行）"
            }
            "event" -> "事件触发暂不支持（仅手动执行）"
            "cron" -> "cron 表达式暂不支持（仅手动执行）"
            else -> "未知条件（仅手动执行）"
        }
    }

    /** 本地时区今日 00:00。 */
    fun startOfTodayMs(nowMs: Long): Long = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** 把 HH:mm 落到 [nowMs] 那天的本地毫秒。 */
    private fun atLocalTime(nowMs: Long, hhmm: String): Long {
        // toInt cannot fail here, because the only caller has already matched hhmm against HHMM.
        val h = hhmm.substringBefore(':').toInt()
        val m = hhmm.substringAfter(':').toInt()
        return Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** 各 time 任务中最早的「下一次」触发时间（仅纯时项：合法 HH:mm、非 done）。
     *  今天未到点且未跑 → 今天；否则顺延到明天。 */
    fun nextTriggerAt(items: List<JsonObject>, nowMs: Long): Long? {
        val today = dayKey(nowMs)
        var earliest: Long? = null
        for (item in items) {
            val status = item["status"]?.jsonPrimitive?.contentOrNull
            if (status == "done") continue
            val cond = item["condition"] as? JsonObject ?: continue
            if (cond["type"]?.jsonPrimitive?.contentOrNull != "time") continue
            val w = cond["when"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (!HHMM.matches(w)) continue
            val ranToday = item["last_run_day"]?.jsonPrimitive?.contentOrNull == today
            var next = atLocalTime(nowMs, w)
            // At 10:00 with when 09:00, today's 09:00 is already past, so the candidate moves to
            // 09:00 tomorrow. A when equal to now also moves to tomorrow.
            if (ranToday || next <= nowMs) {  // 今天已跑/已过点 → 明天
                // Adds one calendar day through Calendar rather than adding DAY_MS milliseconds.
                next = Calendar.getInstance().apply {
                    timeInMillis = next
                    add(Calendar.DAY_OF_YEAR, 1)
                }.timeInMillis
            }
            if (earliest == null || next < earliest) earliest = next
        }
        return earliest
    }

    /** 把 (to-from) 折成「N天M小时K分」描述 */
    fun describeDelay(fromMs: Long, toMs: Long): String {
        // Works in whole minutes, truncated and clamped at zero. For example, 90,061,000 ms is
        // 1501 minutes, which is 1 day with 61 minutes left, giving 1天1小时1分. Minutes are always
        // printed, so a zero gap gives 0分.
        var d = (toMs - fromMs) / 60_000L
        if (d < 0) d = 0
        val days = d / 1440; d %= 1440
        val h = d / 60; val mi = d % 60
        return buildString {
            if (days > 0) append("${days}天")
            if (h > 0) append("${h}小时")
            append("${mi}分")
        }
    }

    fun dayMs(): Long = DAY_MS
}
