/*
 * Walks user texts newest first, taking existing image paths from the end of each text backwards
 * until max unique paths are collected, then returns them oldest to newest. Texts [a.png, b.png]
 * and [c.png] with max 2 give [b.png, c.png]; a max of 0 or less returns empty.
 */
package com.mellelio.android.agent

import java.io.File

/**
 * 决定本次请求要重附哪些图片：从历史用户消息里**最新优先**取不重复的真实存在
 * 图片路径，最多 [max] 张。
 */
object AttachmentPlanner {
    fun plan(userTexts: List<String>, max: Int = 50, exists: (String) -> Boolean = { File(it).isFile }): List<String> {
        if (max <= 0) return emptyList()
        val out = LinkedHashSet<String>()
        // 最新优先
        for (text in userTexts.asReversed()) {
            for (p in Attachments.imagePathsIn(text, exists).asReversed()) {
                if (out.size >= max) break
                out.add(p)
            }
            if (out.size >= max) break
        }
        // 还原为对话顺序（旧→新）
        return out.toList().asReversed()
    }
}
