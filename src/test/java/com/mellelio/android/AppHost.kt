/*
 * Runs the whole app under Robolectric as a long-lived process rather than as a check. It launches
 * MainActivity, completes text-to-speech setup by hand, and then pumps the main looper forever.
 */
package com.mellelio.android

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Host, not a test: Robolectric plays the device. It creates App from the manifest, launches
 * MainActivity as a launcher does, then keeps the main looper running until the process is
 * stopped (Ctrl-C). Run it with the README's start command; the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() drives the activity through create, start and resume, as a real launch would.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // A device's speech engine reports ready once it is bound; Robolectric's never does by itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        println("MelleLio is up: http://127.0.0.1:8731 (LAN 8732); Ctrl-C stops it")
        // Each pass advances the looper's clock by 50 ms and then sleeps 50 ms, so posted and
        // delayed work runs at roughly wall-clock pace. The loop never exits.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
