@file:JvmName("ScreenCaptureKt")

package com.mellelio.android.device

/**
 * One log tag shared by ScreenCapture code within this module.
 */
internal const val TAG = "ScreenCapture"
