/*
 * Builds a small rounded, translucent pill for an overlay: a coloured status dot followed by a
 * fixed text label. `setState` recolours only the dot's existing oval drawable, so it depends on
 * the background set in `init`.
 */
package com.mellelio.android.device

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 浮层小药丸：状态圆点 + "MelleLio" 标签。
 * 运行中圆点绿色，失败红色，空闲灰色。
 */
class OverlayPill(ctx: Context) : LinearLayout(ctx) {

    private val dot = View(ctx)
    private val label = TextView(ctx)
    /**
     * Converts the dp values below into pixels for this screen's density.
     */
    private val dp = resources.displayMetrics.density
    private fun px(v: Int) = (v * dp).toInt()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(px(12), px(7), px(14), px(7))
        background = GradientDrawable().apply {
            cornerRadius = px(24).toFloat()
            // ARGB values: the pill is black with partial alpha, and its stroke is faint white.
            setColor(0xCC000000.toInt())
            setStroke(px(1), 0x33FFFFFF)
        }
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Starts out gray, the same colour `setState` uses when it is neither running nor
            // failed.
            setColor(0xFF9AA4B5.toInt())
        }
        addView(dot, LayoutParams(px(8), px(8)).apply { rightMargin = px(8) })
        label.text = "MelleLio"
        label.setTextColor(0xFFE8EAF0.toInt())
        label.textSize = 12f
        addView(label)
    }

    fun setState(running: Boolean, failed: Boolean) {
        // Running takes priority over failed, so (true, true) shows green.
        val color = when {
            running -> 0xFF43E07A.toInt()
            failed -> 0xFFFF6B6B.toInt()
            else -> 0xFF9AA4B5.toInt()
        }
        (dot.background as? GradientDrawable)?.let {
            it.setColor(color)
            dot.background = it
        }
    }
}
