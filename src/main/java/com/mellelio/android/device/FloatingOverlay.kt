/*
 * Manages the overlay windows: a small status pill at the top right, and a panel holding a WebView
 * that loads a page from a loopback address. show adds the pill once and can open the panel.
 * Clicking the pill toggles the panel, and hide removes both. setState may come from any thread:
 * it stores the colour state and posts the update to the main thread, so a pill created later
 * still starts with the latest state.
 */
package com.mellelio.android.device

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 悬浮层：右上角的状态药丸 + 点开的小面板（WebView 加载 /mini）。
 * 只在主线程增删视图；由 [OverlayService] 调用。
 */
object FloatingOverlay {

    /** 药丸是否已加到窗口上。 */
    @Volatile var shown: Boolean = false
        private set

    /** 当前的药丸，StatusNotifier 经 [setState] 给它上色。 */
    @Volatile private var pill: OverlayPill? = null
    /**
     * Non-null while the panel is open; the pill's click handler toggles on this.
     */
    private var panel: WebView? = null
    /**
     * Fetched on the first show and reset by hide.
     */
    private var wm: WindowManager? = null
    // 最近一次的状态：药丸晚于 setState 出现时（服务异步启动）也能显示对。
    @Volatile private var state = false to false
    private val main = Handler(Looper.getMainLooper())

    /** 显示药丸；withPanel 时连面板一起打开。点药丸开关面板。 */
    fun show(ctx: Context, withPanel: Boolean) {
        // The WindowManager is looked up only once and reused until hide.
        val w = wm ?: (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).also { wm = it }
        // The pill is added only once; later show calls can only open the panel.
        if (pill == null) {
            val p = OverlayPill(ctx)
            // Applies the stored state, so a pill that appears after setState already shows the
            // right colour.
            p.setState(state.first, state.second)
            p.setOnClickListener { if (panel == null) openPanel(ctx) else closePanel() }
            // 96 dp from the top; not focusable, so it never takes keyboard focus from the app
            // below.
            w.addView(p, params(ctx, WRAP, WRAP, 96, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE))
            pill = p
            shown = true
        }
        if (withPanel) openPanel(ctx)
    }

    /** 移除药丸和面板。 */
    fun hide() {
        closePanel()
        // Removal errors are ignored so that the fields below are always reset.
        pill?.let { p -> wm?.let { runCatching { it.removeView(p) } } }
        pill = null; wm = null; shown = false
    }

    private fun openPanel(ctx: Context) {
        // Opening an already open panel does nothing.
        if (panel != null) return
        val web = WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl("http://127.0.0.1:8731/mini")
        }
        // 不加 NOT_FOCUSABLE，面板里才能打字；NOT_TOUCH_MODAL 让面板外的触摸照常传给下面的应用。
        wm?.addView(web, params(ctx, 300, 420, 136, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL))
        panel = web
    }

    private fun closePanel() {
        val web = panel ?: return
        wm?.let { runCatching { it.removeView(web) } }
        // The WebView is destroyed after it is removed from the window.
        web.destroy()
        panel = null
    }

    /** 设置药丸圆点颜色；可从任意线程调用。 */
    fun setState(running: Boolean, failed: Boolean) {
        // The state is stored before posting, so show picks it up even when no pill exists yet.
        state = running to failed
        main.post { pill?.setState(running, failed) }
    }

    private const val WRAP = WindowManager.LayoutParams.WRAP_CONTENT

    /** 靠右上角；宽高（WRAP 除外）和 y 都按 dp 给。 */
    private fun params(ctx: Context, w: Int, h: Int, yDp: Int, flags: Int): WindowManager.LayoutParams {
        val dp = ctx.resources.displayMetrics.density
        // WRAP_CONTENT passes through unchanged and other sizes are multiplied by density; 300 dp
        // at density 2.75 gives 825 px.
        fun px(v: Int) = if (v == WRAP) v else (v * dp).toInt()
        return WindowManager.LayoutParams(
            px(w), px(h), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; x = px(12); y = px(yDp) }
    }
}
