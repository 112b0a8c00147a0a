/*
 * Drives RecognizeSpeechActivity under Robolectric against the mock speech server and the host
 * stub: a shared Ogg clip is checked for network, duration and size, sent for recognition and
 * translated, and its result is then copied, shared, spoken or handed back to the host. Each test
 * queues its responses on server before sharing, and server.requestCount shows whether a check
 * stopped the clip before any request. Some tests change the settings speech2text.key and
 * speech2text.text_language in place to steer the host stub.
 */
package com.lormetia.speech2text

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lormetia.translate.ShareAudioStart
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class RecognizeSpeechActivityTest : SpeechTestBase() {

    private val context = RuntimeEnvironment.getApplication()

    private fun RecognizeSpeechActivity.click(id: Int) = requireViewById<View>(id).performClick()

    private fun assertFailure(activity: RecognizeSpeechActivity, stringId: Int) {
        assertEquals(View.VISIBLE, activity.visibility(R.id.tv_failure))
        assertEquals(context.getString(stringId), activity.text(R.id.tv_failure))
        assertEquals(View.GONE, activity.visibility(R.id.progress_bar))
    }

    private fun translated(): RecognizeSpeechActivity {
        server.enqueue(recognized("go forward ten meters"))
        return share()
    }

    @Test
    fun sharedClipShowsTranscriptAndTranslation() {
        val activity = translated()
        // The key travels as a query parameter, so the path carries speech2text.key, here K; the
        // clip goes in base64 in audio.content with OGG_OPUS encoding, the fields that the speech
        // server stub also reads.
        val request = server.takeRequest()
        assertEquals("/v1p1beta1/speech:recognize?key=K", request.path)
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        assertEquals("Y2xpcA==", body["audio"]!!.jsonObject["content"]!!.jsonPrimitive.content)
        val config = body["config"]!!.jsonObject
        assertEquals("OGG_OPUS", config["encoding"]!!.jsonPrimitive.content)
        assertEquals("en", config["languageCode"]!!.jsonPrimitive.content)
        assertEquals("go forward ten meters", activity.text(R.id.tv_speech_text))
        assertEquals("Va de frente diez metros", activity.text(R.id.tv_speech_translation))
        assertEquals(View.VISIBLE, activity.visibility(R.id.btn_speak))
        assertEquals(View.GONE, activity.visibility(R.id.progress_bar))
    }

    @Test
    fun offlineShowsNoInternet() {
        // With no active network the screen must fail before any request is sent, hence the zero
        // count.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFailure(share(), R.string.no_internet)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun clipsOutsideTheLimitsAreNotSent() {
        // A clip of 60000 ms is over the duration limit, and a clip whose duration the media
        // framework cannot report is refused the same way.
        assertFailure(share(durationMillis = 60000), R.string.speech_duration_over_limit)
        assertFailure(share(durationMillis = null), R.string.speech_duration_over_limit)
        // setLength makes a file of 10,240,000 bytes without writing any content, enough to exceed
        // the size limit; none of the three clips reaches the server.
        val large = File.createTempFile("large", ".opus").apply { deleteOnExit() }
        RandomAccessFile(large, "rw").use { it.setLength(10240000) }
        assertFailure(share(large), R.string.speech_size_over_limit)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun emptyTranscriptShowsEmptyContent() {
        // An answer with no results field, which the speech server stub gives when nothing is
        // recognised, counts as an empty transcript.
        server.enqueue(MockResponse().setBody("{}"))
        assertFailure(share(), R.string.speech_empty_content)
    }

    @Test
    fun recognitionErrorsRetryOnTap() {
        // Without a key the first attempt fails before sending anything; after the key is
        // restored, the next two taps meet the queued 400 and then the good answer, in that order.
        System.clearProperty("speech2text.key")
        val activity = share()
        assertFailure(activity, R.string.recognition_failed)
        assertEquals(0, server.requestCount)
        System.setProperty("speech2text.key", "K")
        server.enqueue(MockResponse().setResponseCode(400).setBody("{}"))
        server.enqueue(recognized("go forward ten meters"))
        for (requests in 1..2) {
            activity.click(R.id.tv_failure)
            // The test waits for the request count first so that each tap's new attempt has
            // reached the server, because the earlier failure text may still be showing when
            // awaitScreen looks.
            ShareAudioStart.idleUntil { server.requestCount == requests }
            ShareAudioStart.awaitScreen(activity)
        }
        assertEquals(View.GONE, activity.visibility(R.id.tv_failure))
        assertEquals("Va de frente diez metros", activity.text(R.id.tv_speech_translation))
    }

    @Test
    fun translationErrorShowsTranslateFailed() {
        // With fr as the host's text language, recognition succeeds but the test expects
        // translation to fail and the content to stay hidden.
        System.setProperty("speech2text.text_language", "fr")
        server.enqueue(recognized("go forward ten meters"))
        assertFailure(share(), R.string.translate_failed)
        assertEquals(View.GONE, controller.get().visibility(R.id.sv_content))
    }

    @Test
    fun otherIntentsDoNothing() {
        // A SEND of text/plain is not treated as audio; the sleep and the idle give any started
        // work time to show, yet nothing may appear and nothing may be sent.
        val activity = ShareAudioStart.shareAudio(clip, 2786, type = "text/plain").get()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.visibility(R.id.progress_bar))
        assertEquals(View.GONE, activity.visibility(R.id.tv_failure))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun copySendsTheTranslationToTheClipboardReceiver() {
        val activity = translated()
        val received = mutableListOf<Intent>()
        // The receiver listens on the keyboard screen's action, and single() requires exactly one
        // broadcast per copy.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                received += intent
            }
        }, IntentFilter("BROADCAST_ACTION_CLIPBOARD_TEXT"))
        activity.click(R.id.btn_copy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("speech", received.single().getStringExtra("label"))
        assertEquals("Va de frente diez metros", received.single().getStringExtra("text"))
        assertEquals(context.getString(R.string.copy_complated), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersTheTranslation() {
        val activity = translated()
        activity.click(R.id.btn_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Va de frente diez metros", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun speakTogglesAndStopsOnPause() {
        val activity = translated()
        // One task posted to the main looper runs before the second click, which is then expected
        // to stop playback; a third click speaks again, and pausing the screen stops it.
        activity.click(R.id.btn_speak)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Va de frente diez metros", speech.lastSpokenText)
        assertEquals(Locale("es"), speech.currentLanguage)
        shadowOf(Looper.getMainLooper()).runOneTask()
        activity.click(R.id.btn_speak)
        assertTrue(speech.isStopped)
        activity.click(R.id.btn_speak)
        assertFalse(speech.isStopped)
        controller.pause()
        assertTrue(speech.isStopped)
    }

    @Test
    fun speakIsHiddenWithoutTheLanguage() {
        // reset clears the shadow's static state, including any languages marked available, so
        // Spanish reads as unavailable and the speak button must stay hidden.
        ShadowTextToSpeech.reset()
        assertEquals(View.GONE, translated().visibility(R.id.btn_speak))
    }

    @Test
    fun headOpensTheHostAndCloses() {
        // The host's launcher activity is registered with a MAIN/LAUNCHER filter so that the head
        // button has an activity to open.
        val launcher = ComponentName(context.packageName, "com.lormetia.translate.MainActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val activity = translated()
        activity.click(R.id.ib_head)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, started.component)
        // The mask keeps only the two flags under test, so any other flags on the intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        assertTrue(activity.isFinishing)
    }
}
