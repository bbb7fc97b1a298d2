/*
 * Checks startup under Robolectric with the real App. Its local server must answer /api/config,
 * and a launcher intent must resolve to MainActivity, which shows the local page in a WebView.
 */
package com.mellelio.android

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndItsServerAnswersConfig() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // The server may still be starting, so the request is retried every 200 ms for up to 15 s.
        // A failed attempt leaves body empty, which keeps the loop going.
        val deadline = System.currentTimeMillis() + 15_000
        var body = ""
        while (body.isEmpty() && System.currentTimeMillis() < deadline) {
            body = runCatching {
                (URL("http://127.0.0.1:8731/api/config").openConnection() as HttpURLConnection)
                    .inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrElse { Thread.sleep(200); "" }
        }
        // The body doubles as the failure message, so a wrong reply shows exactly what came back.
        assertTrue(body, body.contains("\"engine\":\"agent\""))
    }

    @Test
    fun launcherStartsMainActivityShowingTheLocalPage() {
        // Resolving through the package manager checks the manifest's launcher entry, not just
        // that the class exists.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mellelio.android")
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(launch, 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The WebView is expected to be the first child of the content view.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8731", shadowOf(web).lastLoadedUrl)
        // uiVisible must be true once setup() has resumed the activity.
        assertTrue(App.instance.uiVisible)
        // It asks for screen-capture consent on first start.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
