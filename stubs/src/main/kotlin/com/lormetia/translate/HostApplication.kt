// Stand-in for the host app that loads this module: the Application subclass whose five methods
// SpeechViewModel calls by reflection. It translates with Debian's apertium; its languages and the
// speech key come from the settings speech2text.text_language, speech2text.edit_language and
// speech2text.key (each null when unset).
package com.lormetia.translate

import android.app.Application
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HostApplication : Application() {

    /** Answers the JSON that SpeechViewModel.TransResult reads; with no source language, the installed pair into the target is taken. */
    fun translate(text: String, sourceLanguage: String?, targetLanguage: String): String {
        val target = Locale(targetLanguage).isO3Language
        val source = sourceLanguage?.let { Locale(it).isO3Language }
            ?: apertium("-l").lines().map { it.trim() }.firstOrNull { it.endsWith("-$target") }?.substringBefore('-')
        return try {
            val translation = apertium("-u", "$source-$target", input = text).trim()
            buildJsonObject { put("translation", translation) }.toString()
        } catch (e: IllegalStateException) {
            buildJsonObject { put("errorMessage", e.message) }.toString()
        }
    }

    fun readTextLanguage(): String? = System.getProperty("speech2text.text_language")

    fun readEditLanguage(): String? = System.getProperty("speech2text.edit_language")

    fun getGoogleSpeechToTextKey(): String? = System.getProperty("speech2text.key")

    fun logEvent(eventId: String, params: HashMap<String, String>) {
        println("event $eventId $params")
    }

    private fun apertium(vararg args: String, input: String = ""): String {
        val process = ProcessBuilder(listOf("apertium") + args).start()
        process.outputStream.use { it.write(input.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        check(process.waitFor() == 0) { error.lines().first() }
        return output
    }
}
