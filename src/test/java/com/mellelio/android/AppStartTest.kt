package com.mellelio.android

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndItsServerAnswersConfig() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val deadline = System.currentTimeMillis() + 15_000
        var body = ""
        while (body.isEmpty() && System.currentTimeMillis() < deadline) {
            body = runCatching {
                (URL("http://127.0.0.1:8731/api/config").openConnection() as HttpURLConnection)
                    .inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrElse { Thread.sleep(200); "" }
        }
        assertTrue(body, body.contains("\"engine\":\"agent\""))
    }
}
