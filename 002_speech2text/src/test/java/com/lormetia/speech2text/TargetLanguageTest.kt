package com.lormetia.speech2text

import android.view.View
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** 002 translates into the opposite of the recognised language among the text and edit languages, or else the device's. */
class TargetLanguageTest : SpeechTestBase() {

    @Test
    fun targetIsTheOppositeLanguageOrTheDevices() {
        Locale.setDefault(Locale("es"))
        // text language, edit language, recognised language: target
        val cases = listOf(
            listOf("en", "es", "en-us", "es"),
            listOf("en", "es", "es-es", "en"),
            listOf("en", "fr", "de-de", "es"),
        )
        for ((textLanguage, editLanguage, recognised, target) in cases) {
            System.setProperty("speech2text.text_language", textLanguage)
            System.setProperty("speech2text.edit_language", editLanguage)
            server.enqueue(recognized("go forward ten meters", recognised))
            val activity = share()
            assertEquals(View.VISIBLE, activity.visibility(R.id.sv_content))
            assertEquals(Locale(target), activity.requireViewById<View>(R.id.btn_speak).tag)
        }
    }
}
