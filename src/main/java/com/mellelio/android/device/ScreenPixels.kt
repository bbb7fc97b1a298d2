package com.mellelio.android.device

/**
 * 纯函数：把 ImageReader 的 RGBA_8888 帧（rowStride 可能含行尾 padding）转成 tight ARGB int[]。
 * 不依赖 android.graphics.Bitmap。
 */
object ScreenPixels {

    /** 不透明黑：越界时的像素值。 */
    const val OPAQUE_BLACK = 0xFF000000.toInt()

    /**
     * @param raw        RGBA_8888 原始字节（RGBA 顺序），按 rowStride 行对齐
     * @param width,height 有效像素尺寸
     * @param rowStride  每行字节数（>= width*4）
     * @param pixelStride 每像素字节数（RGBA_8888 = 4）
     */
    fun toArgb(raw: ByteArray, width: Int, height: Int, rowStride: Int, pixelStride: Int): IntArray {
        val argb = IntArray(width * height)
        val rawLen = raw.size
        for (y in 0 until height) {
            val rowBase = y * rowStride
            for (x in 0 until width) {
                val i = rowBase + x * pixelStride
                // A pixel whose four bytes fall outside raw becomes OPAQUE_BLACK, so a short
                // buffer never throws.
                if (i < 0 || i + 3 >= rawLen) {
                    argb[y * width + x] = OPAQUE_BLACK
                    continue
                }
                val r = raw[i].toInt() and 0xFF
                val g = raw[i + 1].toInt() and 0xFF
                val b = raw[i + 2].toInt() and 0xFF
                // raw[i+3] = alpha，忽略，强制不透明。
                argb[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return argb
    }

    /**
     * 是否整帧是同一个纯色（空/未初始化帧）。
     * 为控成本只等间隔采样约 64 个像素。
     */
    fun isUniform(argb: IntArray): Boolean {
        if (argb.isEmpty()) return true
        val first = argb[0]
        // Example: 2,592,000 pixels gives step 40,500, sampling 64 pixels.
        val step = maxOf(1, argb.size / 64)
        var i = 0
        while (i < argb.size) {
            if (argb[i] != first) return false
            i += step
        }
        return true
    }
}
