/*
 * Checks Speaker against Robolectric's TextToSpeech shadow. Init is fired by hand with SUCCESS on
 * the last created engine. After that, speak must return "speaking" and pass the text through, and
 * stop must return "stopped" and stop the engine.
 */
package com.mellelio.android.device

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeakerTest {
    @Test fun speaksAfterInitAndStops() {
        val speaker = Speaker(RuntimeEnvironment.getApplication())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        assertEquals("speaking", speaker.speak("你好"))
        assertEquals("你好", tts.lastSpokenText)
        assertEquals("stopped", speaker.stop())
        assertTrue(tts.isStopped)
    }
}
