/*
 * Ties a speech screen to the keyboard: after firstReady registers a local broadcast receiver, one
 * message with a label and text is copied to the clipboard and the screen closes. The receiver is
 * shared by firstReady, its own callback, which unregisters it and finishes, and onDestroy, which
 * unregisters it again; LocalBroadcastManager ignores a receiver it does not hold, so the second
 * removal does nothing.
 */
package com.lormetia.speech2text

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lormetia.translate.log.log

/**
 * The action and both extra keys must match what the keyboard puts in its broadcast, or onReceive
 * skips the intent or reads null extras.
 */
private const val BROADCAST_ACTION_CLIPBOARD_TEXT = "BROADCAST_ACTION_CLIPBOARD_TEXT"
private const val EXTRA_LABEL = "label"
private const val EXTRA_TEXT = "text"

/**
 * 语音识别界面，用于和键盘进行通信
 * 实现跳转应用后自动开启录音，录音结束后自动回到键盘，并自动输入识别的文本
 *  */
class KeyboardRecognizeSpeechActivity : Component<RecognizeSpeechModel>() {

    private val viewModel: RecognizeSpeechModel by viewModels()

    /**
     * The receiver unregisters itself on the first matching broadcast and closes the screen, so
     * one message from the keyboard ends the session; a screen destroyed before that unregisters it
     * in onDestroy.
     */
    private val clipboardBroadcastReceiver: BroadcastReceiver = ClipboardBroadcastReceiver {
        // The property is read only when the callback runs, after construction, so it names this
        // same receiver.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(clipboardBroadcastReceiver)
        finish()
    }

    override fun viewModel(): RecognizeSpeechModel = viewModel

    override fun firstReady() {
        // 添加对键盘的监听，键盘通信携带的数据为要输入的文本
        LocalBroadcastManager.getInstance(application).registerReceiver(clipboardBroadcastReceiver, IntentFilter().apply {
            addAction(BROADCAST_ACTION_CLIPBOARD_TEXT)
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(clipboardBroadcastReceiver)
        super.onDestroy()
    }

    override fun Render() {
        RecognizeSpeechScreen {
            // Both callbacks are empty, so any text or error handed back by compressAmrToOpus is
            // dropped here.
            viewModel.compressAmrToOpus({}, {})
        }
    }

    private class ClipboardBroadcastReceiver(private val callBack: () -> Unit) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BROADCAST_ACTION_CLIPBOARD_TEXT -> {
                    val label = intent.getStringExtra(EXTRA_LABEL)
                    val text = intent.getStringExtra(EXTRA_TEXT)
                    log(BuildConfig.DEBUG, "SpeechViewModel", "copy { label=$label, text=$text }")
                    // A missing label becomes an empty string for both label arguments, while a
                    // missing text is passed on as null.
                    ClipboardUtils.copyClipboard(context?.applicationContext, label ?: "", text, label ?: "")
                    callBack()
                }
            }
        }
    }


}
