/*
 * Rule-based guess at whether the user wants to stay in another app after a turn. shouldStay first
 * scans the final answer for phrases saying playback or a call is running. It then scans the
 * turn's tool calls for answerCall, or for an opening tool whose arguments mention media.
 * resolveReturnFocus combines this guess with the model's own verdict, and the verdict wins
 * whenever it is non-null.
 */
package com.mellelio.android.agent

/**
 * 规则层：最近一轮是否留下了用户要在别的应用里继续看/听的东西（媒体、通话）。
 */
object KeepFocus {
    // 打开/点开这些东西，说明用户多半要留在那边
    private val MEDIA_WORDS = listOf(
        "播放", "视频", "音乐", "直播", "电台", "播客", "听书", "有声", "电影", "电视剧", "通话",
        "video", "music", "radio", "podcast", "bilibili", "youtube", "spotify", "douyin", "抖音", "快手",
        "kuaishou", "cloudmusic", "网易云", "qqmusic", "kugou", "酷狗", "酷我", "kuwo", "ximalaya", "喜马拉雅",
        "iqiyi", "爱奇艺", "youku", "优酷", "tencent.qqlive", "腾讯视频", "netflix",
    )
    // 回答里说明东西正在放/在通话
    private val RUNNING_WORDS = listOf(
        "正在播放", "开始播放", "已播放", "播放中", "在播放", "正在通话", "通话中", "已接听",
        "now playing", "is playing", "started playing",
    )
    /**
     * Only these tools count as having opened something the user might keep using.
     */
    private val OPENERS = setOf("launchApp", "openUrl", "tapText")

    fun shouldStay(actions: List<Pair<String, String>>, answer: String): Boolean {
        val said = answer.lowercase()
        // The answer is lowercased, so the English phrases match in any case; this check runs
        // before the actions are looked at.
        if (RUNNING_WORDS.any { it in said }) return true
        // Arguments are matched as lowercase substrings. For example, launchApp with arguments
        // containing "music" means stay.
        return actions.any { (name, args) ->
            name == "answerCall" || (name in OPENERS && args.lowercase().let { a -> MEDIA_WORDS.any { it in a } })
        }
    }
}

/** 是否回到本应用前台：模型明确判决优先；没判决时，只要没留下在运行的东西就回来。 */
fun resolveReturnFocus(decision: Boolean?, leftSomethingRunning: Boolean): Boolean =
    decision ?: !leftSomethingRunning
