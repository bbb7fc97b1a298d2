package com.mellelio.android.device

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

private const val TAG = "DeviceInfo"

/**
 * App-level helpers: launching apps/URLs, reading device info, the clipboard
 * and the foreground package, and holding the projection state.
 */
class DeviceInfo(private val ctx: Context) {

    data class AppEntry(val pkg: String, val label: String, val system: Boolean)

    /**
     * Installed, launchable apps sorted by label. By default apps flagged as
     * system apps are left out; pass `includeSystem = true` to include them.
     */
    @Suppress("DEPRECATION")
    fun launcherApps(includeSystem: Boolean = false): List<AppEntry> {
        val pm = ctx.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = try {
            // A failed query gives an empty list instead of throwing to the caller.
            pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
        } catch (e: Throwable) {
            Log.w(TAG, "queryIntentActivities failed", e)
            emptyList()
        }
        val seen = HashSet<String>()
        /**
         * The result is sorted by label with the default string ordering, so the sort is
         * case-sensitive.
         */
        return resolved.mapNotNull { ri ->
            val ai = ri.activityInfo?.applicationInfo ?: return@mapNotNull null
            val pkg = ai.packageName ?: return@mapNotNull null
            // An app with several launcher activities is listed once, under the first match.
            if (!seen.add(pkg)) return@mapNotNull null
            // Infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_SYSTEM) != 0.
            val isSys = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (isSys && !includeSystem) return@mapNotNull null
            // Label lookup can throw for weird packages; don't let one bad app
            // take down the whole listing.
            val label = try {
                pm.getApplicationLabel(ai).toString()
            } catch (_: Throwable) {
                // If the label lookup fails, the package name is used as the label so the entry is
                // still listed.
                pkg
            }
            AppEntry(pkg, label, isSys)
        }.sortedBy { it.label }
    }

    /**
     * Launch an app and check whether it actually reached the foreground,
     * instead of claiming success just because the launch Intent was delivered.
     *
     * Returns a self-descriptive result that says what actually happened.
     */
    fun launch(pkg: String, timeoutMs: Long = 2_500L): String {
        // A missing launch intent is reported as a result string, not thrown.
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
            ?: return "no_launch_intent: $pkg"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Taken before startActivity, so the reported time includes the launch call itself.
        val t0 = System.currentTimeMillis()
        return try {
            ctx.startActivity(intent)
            // Poll every 100 ms for the target to come to the foreground.
            var waited = 0L
            // The budget counts sleeps, not wall time, so time spent in foregroundPackage() can
            // push the real wait past timeoutMs. This blocks the calling thread.
            while (waited < timeoutMs) {
                val fg = foregroundPackage()
                if (fg == pkg) return "launched $pkg (前台已就绪，${System.currentTimeMillis() - t0}ms)"
                // Once something else holds the foreground (a permission
                // page, an update prompt…) there's no point burning the whole budget.
                if (fg.isNotEmpty() && fg != "unknown" && waited > 600) {
                    return "launched $pkg，但前台现在是 $fg（可能被弹窗或权限页挡住）"
                }
                // The early exit needs waited > 600, so it can first fire on the 8th poll (waited
                // = 700). A blank or "unknown" result never ends the wait early.
                Thread.sleep(100)
                waited += 100
            }
            "launched $pkg（等了 ${timeoutMs}ms 仍未切到前台，可直接 read_screen 看看）"
        } catch (e: Throwable) {
            "launch_failed: ${e.message}"
        }
    }

    fun openUrl(url: String): String {
        return try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i); "opened $url"
        } catch (e: Throwable) { "open_url_failed: ${e.message}" }
    }

    fun openSettings(): String {
        return try {
            ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "opened_settings"
        } catch (e: Throwable) { "settings_failed: ${e.message}" }
    }

    fun deviceSummary(): String = buildString {
        val dm = ctx.resources.displayMetrics
        appendLine("model=${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("android=${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("screen=${dm.widthPixels}x${dm.heightPixels} density=${dm.densityDpi}")
        appendLine("projection=${Projections.state()}")
        appendLine("accessibility=${AgentAccessibilityService.isEnabled()}")
    }

    fun clipboardGet(): String {
        // An empty string covers a missing service, no clip, an empty clip and errors alike.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        return try {
            // Only the first item is read. coerceToText also turns URI or intent items into text.
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
        } catch (e: Throwable) { "" }
    }

    fun clipboardSet(text: String): String {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return "no_clipboard_service"
        return try {
            cm.setPrimaryClip(ClipData.newPlainText("mellelio", text)); "clipboard_set"
        } catch (e: Throwable) { "clipboard_failed: ${e.message}" }
    }

    /**
     * Package currently in the foreground.
     *
     * Prefers the accessibility service, then falls back to `ActivityManager`.
     */
    fun foregroundPackage(): String {
        // A blank answer from the accessibility service falls through to ActivityManager.
        AgentAccessibilityService.instance?.foregroundPackage()?.takeIf { it.isNotBlank() }?.let { return it }
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Best-effort only: newer Android versions generally do not expose
            // other apps' tasks here.
            @Suppress("DEPRECATION")
            am.getRunningTasks(1)?.firstOrNull()?.baseActivity?.packageName ?: "unknown"
        } catch (e: Throwable) { "unknown" }
    }

    /** Tiny in-process bridge so the agent can query projection state without holding the service. */
    object Projections {
        /**
         * Volatile, so a lambda set on one thread is seen by readers on other threads. It reports
         * "unknown" until something replaces it.
         */
        @Volatile var state: () -> String = { "unknown" }
    }
}
