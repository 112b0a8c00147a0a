package com.lormetia.speech2text

import com.google.android.material.button.MaterialButton

/**
 * The keyboard screen's content: one button, whose tap calls [onClick].
 */
fun Component<*>.RecognizeSpeechScreen(onClick: () -> Unit) {
    setContentView(MaterialButton(this).apply {
        setText(R.string.recognize_speech)
        setOnClickListener { onClick() }
    })
}
