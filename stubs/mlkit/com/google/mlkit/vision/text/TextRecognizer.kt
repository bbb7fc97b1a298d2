// Stand-in for ML Kit text recognition (not served here): it recognises no text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class TextRecognizer internal constructor() {
    /** Completes at once with an empty [Text]. */
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(emptyList()))
}
