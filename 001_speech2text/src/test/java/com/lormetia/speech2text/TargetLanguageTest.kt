/*
 * Runs the same shared clip twice, once with an English device and once with a Spanish device and
 * no text language, and expects the translation and the speak button's locale to be Spanish both
 * times.
 */
package com.lormetia.speech2text

import android.view.View
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** 001 translates into the host's text language, or else the device's. */
class TargetLanguageTest : SpeechTestBase() {

    @Test
    fun targetIsTheTextLanguageOrTheDevices() {
        for ((textLanguage, device) in listOf("es" to Locale.ENGLISH, null to Locale("es"))) {
            // Only a null entry changes the setting; the first pass leaves it as it already is.
            if (textLanguage == null) System.clearProperty("speech2text.text_language")
            Locale.setDefault(device)
            server.enqueue(recognized("go forward ten meters"))
            val activity = share()
            assertEquals(View.VISIBLE, activity.visibility(R.id.sv_content))
            assertEquals("Va de frente diez metros", activity.text(R.id.tv_speech_translation))
            assertEquals(Locale("es"), activity.requireViewById<View>(R.id.btn_speak).tag)
        }
    }
}
