// Stand-in for the text-to-speech library (com.havehun.text.speech): speaks through Android's TextToSpeech.
package com.havehun.text.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class TextSpeech(context: Context) {
    @Volatile
    private var speaking = false

    private val textToSpeech = TextToSpeech(context, null).apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                speaking = true
            }

            override fun onDone(utteranceId: String?) {
                speaking = false
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                speaking = false
            }
        })
    }

    fun isLanguageAvailable(locale: Locale): Boolean =
        textToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE

    fun speech(text: String, locale: Locale) {
        textToSpeech.language = locale
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    fun isSpeeching(): Boolean = speaking

    fun stopSpeech() {
        speaking = false
        textToSpeech.stop()
    }
}
