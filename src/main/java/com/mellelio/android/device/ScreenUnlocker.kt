/*
 * Tries to dismiss the lock screen without any credentials. An unlocked device counts as success
 * and a secure keyguard fails at once. An insecure keyguard gets an upward accessibility swipe,
 * and success is decided by checking the keyguard again afterwards.
 */
package com.mellelio.android.device

import android.app.KeyguardManager
import android.content.Context
import kotlinx.coroutines.delay

/**
 * 尝试解开锁屏。不保存也不输入任何密码：没锁算已解锁；无密码的锁屏用无障碍上滑；
 * 有密码的锁屏解不了。
 */
object ScreenUnlocker {

    sealed interface Result {
        data object Unlocked : Result
        data class Failed(val reason: String) : Result
    }

    suspend fun unlock(ctx: Context): Result {
        val kgm = ctx.getSystemService(KeyguardManager::class.java) ?: return Result.Failed("no KeyguardManager")
        // Not locked: success with no gesture at all.
        if (!kgm.isKeyguardLocked) return Result.Unlocked
        if (kgm.isDeviceSecure) return Result.Failed("secure lock screen needs the user's credential")
        val ser = AgentAccessibilityService.instance ?: return Result.Failed("accessibility service is off")
        val dm = ctx.resources.displayMetrics
        val x = dm.widthPixels / 2
        // Swipes up the centre line from 85% to 25% of the height over 350 ms; on a 2400 px tall
        // display that is y 2040 → 600.
        if (!ser.swipe(x, dm.heightPixels * 85 / 100, x, dm.heightPixels * 25 / 100, 350)) {
            return Result.Failed("swipe not dispatched")
        }
        // 给锁屏动画一点时间再复查
        delay(800)
        return if (kgm.isKeyguardLocked) Result.Failed("still locked after swipe") else Result.Unlocked
    }
}
