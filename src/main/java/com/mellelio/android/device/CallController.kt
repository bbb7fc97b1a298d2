package com.mellelio.android.device

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import kotlinx.coroutines.runBlocking

/**
 * Phone-call state + auto-answer + agent-driven answer/hang-up.
 *
 * Two layers:
 *  ① State. A 3-state [state] ([State.IDLE]/[State.RINGING]/[State.OFFHOOK]) from the system
 *     [TelephonyCallback] on Android 12+, or the deprecated `PhoneStateListener` before that.
 *  ② What counts as "a call". A *system* call shows up in the telephony state machine;
 *     in-app VoIP (e.g. WeChat) does not. While the telephony state is idle, an audio mode of
 *     `MODE_IN_COMMUNICATION` is reported through [voipActive] as an in-app call.
 *
 * How each case is handled:
 *   - system RINGING : TelecomManager.acceptRingingCall (with ANSWER_PHONE_CALLS) + auto-answer,
 *     falling back to tapping an answer button via accessibility.
 *   - system call in progress : TelecomManager.endCall (API 28+), falling back to accessibility.
 *   - anything else : accessibility taps on the on-screen answer / hang-up buttons. Best-effort.
 */
class CallController(private val ctx: Context) {
    private companion object {
        const val TAG = "CallController"
        const val DEFAULT_GREETING = "你好，我是机主的 AI 助手，他现在不方便接听，请先说话，我会转达。"
    }

    enum class State { IDLE, RINGING, OFFHOOK }

    /** Latest system call state. */
    @Volatile
    var state: State = State.IDLE
        private set

    private var listener: Any? = null
    private val telephony: TelephonyManager? =
        ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    private val telecom: TelecomManager? =
        ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
    private val audio: AudioManager? =
        ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val main = Handler(Looper.getMainLooper())
    private var answeredThisCall = false

    /** An in-app VoIP call (e.g. WeChat voice/video) appears to be active, judged by the audio mode.
     * Only checked while there is no system call, since the audio mode then belongs to the system call. */
    val voipActive: Boolean
        get() = state == State.IDLE &&
            runCatching { audio?.mode == AudioManager.MODE_IN_COMMUNICATION }.getOrDefault(false)

    /** Any call (system or VoIP) is in progress. */
    val inCall: Boolean get() = state == State.OFFHOOK || voipActive

    /**
     * The preferences file is looked up on every access, so every setting here is read fresh each
     * time.
     */
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE)
    var autoAnswer: Boolean
        get() = prefs.getBoolean("call_auto_answer", false)
        set(v) = prefs.edit().putBoolean("call_auto_answer", v).apply()


    fun start() {
        val tm = telephony ?: return
        // A second call to start() must not register another listener. With no TelephonyManager,
        // state stays IDLE.
        if (listener != null) return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(s: Int) = applyState(s)
                }
                // The main executor makes applyState run on the main thread, the same thread as
                // the delayed auto-answer.
                tm.registerTelephonyCallback(ctx.mainExecutor, cb)
                listener = cb
            } else {
                @Suppress("DEPRECATION")
                val pl = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = applyState(state)
                }
                @Suppress("DEPRECATION")
                tm.listen(pl, PhoneStateListener.LISTEN_CALL_STATE)
                listener = pl
            }
        }.onFailure { Log.w(TAG, "cannot watch call state", it) }
    }

    // Auto-answer is only considered on a fresh transition into RINGING; going idle resets the
    // per-call "answered" flag.
    private fun applyState(s: Int) {
        val next = when (s) {
            TelephonyManager.CALL_STATE_OFFHOOK -> State.OFFHOOK
            TelephonyManager.CALL_STATE_RINGING -> State.RINGING
            else -> State.IDLE
        }
        val prev = state
        state = next
        // Going idle ends the call, so the flag is cleared and nothing else happens. OFFHOOK keeps
        // the flag as it is.
        if (next == State.IDLE) {
            answeredThisCall = false
            return
        }
        // Repeated RINGING callbacks for one call must not schedule a second auto-answer, so only
        // the transition into RINGING counts.
        if (next == State.RINGING && prev != State.RINGING) {
            answeredThisCall = false
            maybeAutoAnswer()
        }
    }

    private fun maybeAutoAnswer() {
        if (!autoAnswer) return
        // The 2600 ms wait gives the ringing screen time to come up. When it fires, the call may
        // have stopped ringing or been answered by the agent, so the check inside is made then,
        // not when posting. Both this callback and the state callbacks run on the main looper.
        main.postDelayed({
            // Skip if the call stopped ringing or was already answered.
            if (state != State.RINGING || answeredThisCall) return@postDelayed
            Log.i(TAG, "auto-answer: " + answer())
        }, 2600)
    }

    fun canAnswer(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED
    fun canWatchState(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    // --- agent-driven ---

    /** Answer. System RINGING → acceptRingingCall, else an accessibility tap on the answer button.
     * Not ringing → try tapping an in-app answer button (e.g. a VoIP call). */
    fun answer(): String {
        if (state != State.RINGING) {
            val tapReply = tapAnswerButton()
            // A successful in-app tap is returned as is. Any tap error is replaced by the
            // no-incoming-call message, which includes the current state.
            if (!tapReply.startsWith("ERROR")) return tapReply
            return "ERROR: 现在没有可接的来电（当前状态：${label()}）。如果刚响过，可能已经挂断或接听了；也可以先 read_screen() 确认界面。"
        }
        var accepted = false
        // Any exception from acceptRingingCall counts as not accepted, which leads to the
        // accessibility fallback.
        if (canAnswer()) accepted = runCatching { telecom?.acceptRingingCall(); true }.getOrDefault(false)
        if (accepted) {
            answeredThisCall = true
            return "已接听。"
        }
        val ser = AgentAccessibilityService.instance
            ?: return "ERROR: 没有接听权限（ANSWER_PHONE_CALLS），无障碍也没开，接不了。"
        // The first label found wins, so the order of this list decides which button is tapped.
        val hit = listOf("接听", "接听电话", "Answer", "Accept", "应答")
            .firstNotNullOfOrNull { runCatching { ser.findNodeByText(it) }.getOrNull() }
            ?: return "ERROR: 找不到「接听」按钮。可以先 read_screen() 看看当前界面。"
        // A failed tap is ignored. The call is still marked answered, so auto-answer will not try
        // again.
        runCatching { runBlocking { ser.tap(hit.x, hit.y) } }
        answeredThisCall = true
        return "已通过无障碍点击「${hit.label}」接听。"
    }

    /** Tap an on-screen answer button via accessibility; used when there is no ringing system call. */
    private fun tapAnswerButton(): String {
        val ser = AgentAccessibilityService.instance
            ?: return "ERROR: 无障碍未开启，点不了应用里的「接听」按钮。"
        val hit = listOf("接听", "接受", "Answer", "Accept", "接听电话", "视频通话")
            .firstNotNullOfOrNull { runCatching { ser.findNodeByText(it) }.getOrNull() }
            ?: return "ERROR: 当前界面找不到「接听」按钮。先 read_screen() 看看是什么界面。"
        runCatching { runBlocking { ser.tap(hit.x, hit.y) } }
        return "已通过无障碍点击「${hit.label}」接听。"
    }

    fun hangUp(): String {
        // RINGING passes this check but never uses endCall below, so a ringing call is only
        // declined by tapping a button.
        if (state == State.IDLE && !voipActive) return "ERROR: 现在没有通话。"
        // endCall needs API 28+ and the same ANSWER_PHONE_CALLS permission that canAnswer checks.
        // If it fails, this falls through to the accessibility tap.
        if (state == State.OFFHOOK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && canAnswer()) {
            // System call: TelecomManager.endCall.
            val ok = runCatching { telecom?.endCall() == true }.getOrDefault(false)
            if (ok) return "已挂断。"
        }
        // Otherwise (e.g. an in-app VoIP call): best-effort tap on the hang-up button.
        val ser = AgentAccessibilityService.instance
            ?: return "ERROR: 没有挂断权限，无障碍也没开，挂不了。"
        val hit = listOf("挂断", "结束通话", "挂断电话", "End call", "Hang up")
            .firstNotNullOfOrNull { runCatching { ser.findNodeByText(it) }.getOrNull() }
            ?: return "ERROR: 找不到「挂断」按钮。"
        runCatching { runBlocking { ser.tap(hit.x, hit.y) } }
        return "已通过无障碍点击「${hit.label}」挂断。"
    }

    fun label(): String = when (state) {
        State.IDLE -> "空闲"
        State.RINGING -> "响铃（有来电）"
        State.OFFHOOK -> "通话中"
    }
    fun summary(): String = buildString {
        append("状态：").append(label())
        if (voipActive) append("（应用内通话，如微信）")
        append("；自动接听：").append(if (autoAnswer) "开" else "关")
        append("；接听/挂断权限：").append(if (canAnswer()) "有" else "无（用无障碍点按钮）")
        append("；来电状态监听权限：").append(
            if (!canWatchState()) "无（可能看不到响铃）" else "有"
        )
        append("；无障碍：").append(if (!AgentAccessibilityService.isEnabled()) "关" else "开")
    }
}
