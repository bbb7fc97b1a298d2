/*
 * Stores the overlay on/off switch in private SharedPreferences.
 */
package com.mellelio.android.device

import android.content.Context

/** 读写浮层开关，默认开启 */
object OverlayPrefs {
    private const val PREF = "mellelio"
    private const val KEY = "overlay_enabled"
    /**
     * If the key was never written, the overlay is on.
     */
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, true)
    fun setEnabled(ctx: Context, on: Boolean) {
        // `apply` saves asynchronously.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }
}
