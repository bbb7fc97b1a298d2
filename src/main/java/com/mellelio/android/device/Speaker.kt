/*
 * Speaks text through the platform TextToSpeech engine. The engine starts asynchronously, and
 * until its init callback reports success every speak call returns an ERROR. Each speak interrupts
 * whatever is playing.
 */
package com.mellelio.android.device

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.concurrent.atomic.AtomicInteger

/** 系统 TextToSpeech 朗读；引擎异步初始化，好之前 speak 返回 ERROR。 */
class Speaker(context: Context) {
    @Volatile private var ready = false
    private val seq = AtomicInteger()
    /**
     * ready becomes true only when initialization reports SUCCESS; a failed init leaves it false
     * for good.
     */
    private val tts = TextToSpeech(context.applicationContext) { ready = it == TextToSpeech.SUCCESS }

    /** 打断正在读的内容，改读 text。 */
    fun speak(text: String): String {
        if (!ready) return "ERROR: TTS 未就绪"
        if (text.isBlank()) return "ERROR: 没有要读的文字"
        // Text is cut to the engine's maximum input length, and QUEUE_FLUSH drops anything already
        // queued. The counter gives each utterance a distinct id.
        val r = tts.speak(
            text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null,
            "mellelio-${seq.incrementAndGet()}",
        )
        // SUCCESS here means the request was queued, not that speech has finished.
        return if (r == TextToSpeech.SUCCESS) "speaking" else "ERROR: TTS 朗读失败（$r）"
    }

    fun stop(): String =
        if (tts.stop() == TextToSpeech.SUCCESS) "stopped" else "ERROR: TTS 停止失败"
}
