/*
 * Checks how the keyboard screen receives a copy: the copy button on a shared clip's
 * RecognizeSpeechActivity broadcasts locally, and the keyboard screen's receiver puts the text on
 * the clipboard and closes the screen. The field initialisers build a new keyboard screen for each
 * test, already through setup with no saved state, so firstReady has registered the receiver. The
 * @After hook destroys the screen unless the test already did, and logged captures standard error,
 * where log lines are printed, so tests can match tags.
 */
package com.lormetia.speech2text

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class KeyboardRecognizeSpeechActivityTest : SpeechTestBase() {

    private val keyboardController = Robolectric.buildActivity(KeyboardRecognizeSpeechActivity::class.java).setup()
    private val keyboard = keyboardController.get()
    private val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @After
    fun destroyKeyboard() {
        // Under Robolectric, finish alone does not destroy the screen, so the copy test still
        // destroys it here, and onDestroy unregisters the receiver a second time.
        if (!keyboard.isDestroyed) keyboardController.destroy()
    }

    private fun logged(block: () -> Unit): String {
        val err = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return out.toString()
    }

    @Test
    fun copyReachesTheClipboardAndClosesTheKeyboardScreen() {
        server.enqueue(recognized("go forward ten meters"))
        share().requireViewById<View>(R.id.btn_copy).performClick()
        // LocalBroadcastManager delivers the broadcast from the main looper, so the looper must be
        // idled before the clipboard holds the clip.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("speech", clipboard.primaryClip!!.description.label)
        assertEquals("Va de frente diez metros", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(keyboard.isFinishing)
    }

    @Test
    fun destroyedKeyboardScreenNoLongerTakesTheClipboard() {
        // Destroying first unregisters the receiver in onDestroy, so the copy has nowhere to land
        // and no clip exists at all.
        keyboardController.destroy()
        server.enqueue(recognized("go forward ten meters"))
        share().requireViewById<View>(R.id.btn_copy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(clipboard.primaryClip)
    }

    @Test
    fun keyboardScreenButtonCompressesToOpus() {
        // The keyboard screen's button is its only content view, so it is the first child of
        // android.R.id.content.
        val button = keyboard.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(logged { button.performClick() }.contains("TB_speech_recognize_error"))
    }

    @Test
    fun startRecognizeReportsTheMissingPermission() {
        assertTrue(logged { keyboard.viewModel().startRecognize() }.contains("TB_speech_authority_error"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(keyboard.getString(R.string.recognize_speech_dialog_permission), ShadowToast.getTextOfLatestToast())
    }
}
