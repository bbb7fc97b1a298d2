/*
 * Counts how many times in a row the same tool-call key arrives, and maps that run length to
 * proceed, warn or abort.
 */
package com.mellelio.android.agent

/**
 * 同一个工具调用（名字 + 参数）连续重复的检测：连续 [warnAt] 次起警告，[abortAt] 次中止；
 * 换了别的调用就重新计数。
 */
class LoopGuard(private val warnAt: Int = 3, private val abortAt: Int = 6) {
    enum class Decision { PROCEED, WARN, ABORT }

    private var lastKey: String? = null

    /** 当前这个调用已连续出现的次数。 */
    var consecutive: Int = 0
        private set

    fun record(key: String): Decision {
        // With the defaults, keys A,A,A return WARN on the third call and ABORT from the sixth.
        // Any different key resets the count to 1.
        consecutive = if (key == lastKey) consecutive + 1 else 1
        lastKey = key
        return when {
            consecutive >= abortAt -> Decision.ABORT
            consecutive >= warnAt -> Decision.WARN
            else -> Decision.PROCEED
        }
    }
}
