package com.mellelio.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mellelio.android.device.DeviceInfo

private const val TAG = "MainActivity"
private const val BASE = "http://127.0.0.1:8731"
private const val REQ_CAPTURE = 1

/** 主界面：WebView 显示本机服务的网页；首次打开时请求录屏授权。 */
class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(web)
        web.loadUrl(BASE)
        val capture = App.instance.capture
        // The lambda reads capture each time it is called, reporting "on" while projecting,
        // otherwise the last error text, otherwise "off".
        DeviceInfo.Projections.state = { if (capture.isProjecting) "on" else capture.lastError ?: "off" }
        // 重建（如旋转）时不再弹；已在录屏也不弹
        if (savedInstanceState == null && !capture.isProjecting) {
            startActivityForResult(capture.consentIntent(), REQ_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CAPTURE) return
        val capture = App.instance.capture
        capture.start(resultCode, data)
        Log.i(TAG, "screen capture: projecting=${capture.isProjecting} error=${capture.lastError}")
    }

    override fun onResume() {
        super.onResume()
        App.instance.uiVisible = true
    }

    override fun onPause() {
        App.instance.uiVisible = false
        super.onPause()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}
