// Stand-in for ML Kit text recognition (not served here): it recognises no text.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    /**
     * The options are ignored here, whereas ML Kit uses them to select the Chinese recognition
     * model.
     */
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}
