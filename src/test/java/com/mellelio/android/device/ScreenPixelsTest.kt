/*
 * Unit-tests ScreenPixels on plain JVM arrays. toArgb must turn padded RGBA rows into opaque ARGB
 * ints and fill pixels beyond the buffer end with OPAQUE_BLACK. isUniform must tell a one-colour
 * array from one with a single odd pixel.
 */
package com.mellelio.android.device

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenPixelsTest {
    @Test fun toArgbSkipsRowPaddingAndBlacksOutShortBuffer() {
        // 2x2 RGBA, rowStride 12 (4 padding bytes); the buffer stops after the first pixel of row 2.
        val raw = byteArrayOf(1, 2, 3, 9, 4, 5, 6, 9, 0x55, 0x55, 0x55, 0x55, 7, 8, 9, 9)
        val argb = ScreenPixels.toArgb(raw, 2, 2, 12, 4)
        assertArrayEquals(
            intArrayOf(0xFF010203.toInt(), 0xFF040506.toInt(), 0xFF070809.toInt(), ScreenPixels.OPAQUE_BLACK),
            argb,
        )
    }

    @Test fun isUniform() {
        assertTrue(ScreenPixels.isUniform(IntArray(1000) { 7 }))
        // Only index 480 of 1000 differs, so the check must reach the middle of the array rather
        // than only its ends.
        assertFalse(ScreenPixels.isUniform(IntArray(1000) { if (it == 480) 1 else 7 }))
    }
}
