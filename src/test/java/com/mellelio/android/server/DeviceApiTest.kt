/*
 * Drives the app's device endpoints through withApi and the shared call helper, while Robolectric
 * shadows play the system side for text-to-speech, the clipboard, screen capture and the
 * accessibility service. Each test sets up a shadow, calls an endpoint, and then checks both the
 * JSON reply and the shadow's state. AgentAccessibilityService.instance is static, so tearDown
 * clears it after every test; otherwise a service connected in one test would carry over into the
 * next, whose status check expects accessibility to be off.
 */
package com.mellelio.android.server

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Rect
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityNodeInfo
import com.mellelio.android.App
import com.mellelio.android.device.AgentAccessibilityService
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.withApi
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {
    @After fun tearDown() { AgentAccessibilityService.instance = null }

    /**
     * Until the engine reports SUCCESS, the endpoint answers ok:false. The shadow's init listener
     * is then fired by hand, standing in for the asynchronous engine callback, and only after that
     * do speak and stop reach the shadow.
     */
    @Test fun ttsSpeaksOnceTheEngineIsReadyAndStops() = withApi {
        assertFalse(call("/api/tts", """{"text":"你好"}""").getBoolean("ok"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("speaking", call("/api/tts", """{"text":"你好"}""").get("result"))
        assertEquals("你好", tts.lastSpokenText)
        assertEquals("stopped", call("/api/tts", """{"stop":true}""").get("result"))
        assertTrue(tts.isStopped)
        // Start answers with the ASR_NATIVE marker and stop with an empty result. The stop reply
        // is compared as a whole string, so any extra field would fail it.
        assertEquals("ASR_NATIVE", call("/api/asr/start").get("result"))
        assertEquals("""{"ok":true,"result":""}""", call("/api/asr/stop").toString())
    }

    @Test fun clipboardTextAndPastedImage() = withApi {
        val app = App.instance
        // The clipboard set body is raw text, not JSON. While the clip holds no URI, paste-image
        // returns an error instead of a path.
        assertTrue(call("/api/clipboard/set", "抄一句").getBoolean("ok"))
        assertEquals("抄一句", call("/api/clipboard/text").get("text"))
        assertEquals("剪贴板里没有图片", call("/api/paste-image").get("error"))

        // These few bytes are compared byte for byte afterwards, so the endpoint must copy the
        // clip URI's content unchanged into filesDir/uploads.
        val png = File(app.cacheDir, "p.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10)) }
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newUri(app.contentResolver, "img", Uri.fromFile(png)))
        val saved = File(call("/api/paste-image").getString("path"))
        // Both directories are canonicalised, so a relative or linked path cannot make the same
        // folder compare unequal.
        assertEquals(File(app.filesDir, "uploads").canonicalFile, saved.parentFile!!.canonicalFile)
        assertArrayEquals(png.readBytes(), saved.readBytes())
    }

    @Test fun screenshotWithoutProjectionFailsAndStatusSaysSo() = withApi {
        // Without an active projection, the JSON endpoint reports ERROR_NOT_PROJECTING and the PNG
        // endpoint answers 503.
        assertEquals(ScreenCapture.ERROR_NOT_PROJECTING, call("/api/screenshot").get("error"))
        assertEquals(503, client.get("/api/screenshot.png").status.value)
        // Storing a config is enough for status to report configured=true and model m1.
        call("/api/config", """{"base_url":"http://127.0.0.1:9/v1","apikey":"k","model":"m1"}""")
        val s = JSONObject(client.get("/api/android/status").bodyAsText())
        // Every status field goes through toString, so booleans, the error string and the
        // user_dirs JSON array can all be compared in one list.
        assertEquals(listOf("false", ScreenCapture.ERROR_NOT_PROJECTING, "false", "false", "[\"workspace\"]", "true", "m1"),
            listOf("projecting", "project_error", "accessibility", "has_user_tree", "user_dirs", "configured", "model").map { s.get(it).toString() })
        assertTrue(s.toString(), s.getString("device").contains("(API 35) screen=") && s.getString("workspace").startsWith("workspace: "))
    }

    /**
     * The service is created outside withApi, and the tree endpoint keeps reporting off until
     * onServiceConnected has run on it.
     */
    @Test fun treeDumpsTheActiveWindowOnceTheServiceIsConnected() {
        val svc = Robolectric.setupService(AgentAccessibilityService::class.java)
        withApi {
            assertEquals("accessibility service is off", call("/api/android/tree").get("error"))
            // As the system does once the user enables the service (the method is protected).
            AgentAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
            // The tree prints each node's centre: bounds (0,0,100,100) give (50,50) and
            // (0,100,200,200) give (100,150). Children are indented by two spaces, and a node that
            // has only a content description prints that description.
            val root = AccessibilityNodeInfo.obtain().apply { text = "设置"; setBoundsInScreen(Rect(0, 0, 100, 100)) }
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { contentDescription = "Wi-Fi"; setBoundsInScreen(Rect(0, 100, 200, 200)) })
            shadowOf(svc).setRootInActiveWindow(root)
            assertEquals("设置 (50,50)\n  Wi-Fi (100,150)\n", call("/api/android/tree").get("text"))
            val s = JSONObject(client.get("/api/android/status").bodyAsText())
            assertTrue(s.getBoolean("accessibility") && s.getString("device").contains("accessibility=true"))
        }
    }
}
