/*
 * Robolectric base for the speech screen tests. Before each test it starts a MockWebServer and
 * points the speech2text system properties at it; after each test it stops the server and clears
 * those properties. Tests build replies with recognized, launch the screen with share and read
 * views through the text and visibility helpers.
 */
package com.lormetia.speech2text

import android.view.View
import android.widget.TextView
import com.lormetia.translate.ShareAudioStart
import java.io.File
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * What the screen tests of both parts share: mockwebserver as the speech service, the host's
 * settings (text language es, edit language en, key K) and a shared clip.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SpeechTestBase {
    val server = MockWebServer()
    lateinit var controller: ActivityController<RecognizeSpeechActivity>
    /**
     * Each test instance writes its own temp file, and deleteOnExit removes it only when the JVM
     * exits.
     */
    val clip: File = File.createTempFile("clip", ".opus").apply { writeBytes("clip".toByteArray()); deleteOnExit() }

    @Before
    fun startService() {
        server.start()
        System.setProperty("speech2text.base_url", server.url("/").toString())
        System.setProperty("speech2text.key", "K")
        System.setProperty("speech2text.text_language", "es")
        System.setProperty("speech2text.edit_language", "en")
        // Makes the shadow text-to-speech engine report Spanish as available, matching the es text
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale("es"))
    }

    @After
    fun stopService() {
        server.shutdown()
        // Clears the same four keys set in startService, so the values do not carry over into
        // later tests in the same JVM.
        listOf("base_url", "key", "text_language", "edit_language").forEach { System.clearProperty("speech2text.$it") }
    }

    /**
     * The reply's JSON has one result with one alternative, and the transcript and languageCode
     * values are inserted as given.
     */
    fun recognized(transcript: String, languageCode: String = "en-us") = MockResponse().setBody(
        """{"results":[{"alternatives":[{"transcript":"$transcript","confidence":0.9}],"resultEndTime":"2.780s","languageCode":"$languageCode"}],"totalBilledTime":"3s"}"""
    )

    /** Shares [file] to RecognizeSpeechActivity and waits for the screen's answer. */
    fun share(file: File = clip, durationMillis: Long? = 2786): RecognizeSpeechActivity {
        // Kept in the field so tests can reach this activity controller after share returns.
        controller = ShareAudioStart.shareAudio(file, durationMillis)
        return ShareAudioStart.awaitScreen(controller.get())
    }

    fun RecognizeSpeechActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    fun RecognizeSpeechActivity.visibility(id: Int) = requireViewById<View>(id).visibility
}
