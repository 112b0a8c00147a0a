// The start of a part, as the host app runs it: under Robolectric, with HostApplication as the
// application, it shares the audio file named by the setting speech2text.audio to the part's
// RecognizeSpeechActivity and prints what the screen shows. Each part compiles it with its tests;
// run it by name (-Dtest=ShareAudioStart). Its helpers share clips for the tests too.
package com.lormetia.translate

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lormetia.speech2text.R
import com.lormetia.speech2text.RecognizeSpeechActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ShareAudioStart {

    @Test
    fun share() {
        val file = File(System.getProperty("speech2text.audio", "../stubs/goforward.opus"))
        val activity = awaitScreen(shareAudio(file, opusDurationMillis(file)).get())
        val failure = activity.requireViewById<TextView>(R.id.tv_failure)
        if (failure.visibility == View.VISIBLE) {
            println("failure: ${failure.text}")
        } else {
            println("transcript: ${activity.requireViewById<TextView>(R.id.tv_speech_text).text}")
            println("translation: ${activity.requireViewById<TextView>(R.id.tv_speech_translation).text}")
            println("speak button shown: ${activity.requireViewById<View>(R.id.btn_speak).visibility == View.VISIBLE}")
        }
    }

    companion object {
        /** Opens RecognizeSpeechActivity with [file] shared as a content URI; the media framework knows its duration. */
        fun shareAudio(file: File, durationMillis: Long?, type: String = "audio/ogg"): ActivityController<RecognizeSpeechActivity> {
            val context = RuntimeEnvironment.getApplication()
            Robolectric.buildContentProvider(SharedFileProvider::class.java).create(SharedFileProvider.AUTHORITY)
            val uri = SharedFileProvider.uriOf(file)
            durationMillis?.let {
                ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString()
                )
            }
            val intent = Intent(context, RecognizeSpeechActivity::class.java)
                .setAction(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            return Robolectric.buildActivity(RecognizeSpeechActivity::class.java, intent).setup()
        }

        /** Runs the main looper until the screen shows a failure or the content. */
        fun awaitScreen(activity: RecognizeSpeechActivity): RecognizeSpeechActivity = activity.also {
            idleUntil {
                activity.requireViewById<View>(R.id.tv_failure).visibility == View.VISIBLE ||
                    activity.requireViewById<View>(R.id.sv_content).visibility == View.VISIBLE
            }
        }

        /** Runs the main looper until [condition] holds, for 60 s at most. */
        fun idleUntil(condition: () -> Boolean) {
            repeat(600) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(100)
            }
        }

        /** The length of an Ogg Opus file: its last granule position less the pre-skip, at 48 kHz. */
        fun opusDurationMillis(file: File): Long {
            val bytes = file.readBytes()
            val text = String(bytes, Charsets.ISO_8859_1)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val preSkip = buffer.getShort(text.indexOf("OpusHead") + 10).toLong() and 0xffff
            return (buffer.getLong(text.lastIndexOf("OggS") + 6) - preSkip) / 48
        }
    }
}
