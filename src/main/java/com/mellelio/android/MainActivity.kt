package com.mellelio.android

private const val TAG = "MainActivity"
/**
 * Loopback base URL, so these requests stay on this device.
 */
private const val BASE = "http://127.0.0.1:8731"
