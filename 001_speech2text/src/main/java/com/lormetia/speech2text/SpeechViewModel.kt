package com.lormetia.speech2text

import androidx.lifecycle.ViewModel
import com.lormetia.translate.log.log
import kotlinx.coroutines.launch

private const val AUDIO_DURATION_LIMIT = 60000
/**
 * 10 * 1024 * 1000 = 10,240,000 bytes.
 */
private const val AUDIO_SIZE_LIMIT = 10 * 1024 * 1000
private const val CHECK_AUDIO_STATE_SUCCESS = 100
private const val CHECK_AUDIO_STATE_OVER_DURATION_LIMIT = 200
private const val CHECK_AUDIO_STATE_OVER_SIZE_LIMIT = 300

// 语音识别权限获取请求
private const val LOG_EVENT_SPEECH_RECOGNIZE_ENTER = "TB_speech_recognize_enter"

private const val LOG_EVENT_SPEECH_AUTHORITY_SUCCESS = "TB_speech_authority_success"

private const val LOG_EVENT_SPEECH_AUTHORITY_ERROR = "TB_speech_authority_error"

// 语音识别
private const val LOG_EVENT_SPEECH_RECOGNIZE_START = "TB_speech_recognize_start"
private const val LOG_EVENT_SPEECH_RECOGNIZE_SUCCESS = "TB_speech_recognize_success"
private const val LOG_EVENT_SPEECH_RECOGNIZE_ERROR = "TB_speech_recognize_error"

// 翻译
private const val LOG_EVENT_SPEECH_TRANSLATE_SUCCESS = "TB_speech_translate_success"
private const val LOG_EVENT_SPEECH_TRANSLATE_ERROR = "TB_speech_translate_error"

class RecognizeSpeechModel : ViewModel() {

    fun startRecognize() {
        if (true) {
            onFirstScreenUsage(LOG_EVENT_SPEECH_AUTHORITY_ERROR, "{}")
            mainScope.launch {
                toast(R.string.recognize_speech_dialog_permission)
            }
            return
        }
        onFirstScreenUsage(LOG_EVENT_SPEECH_AUTHORITY_SUCCESS, "{}")
        // This payload is a fixed string and does not come from the recording.
        onFirstScreenUsage(LOG_EVENT_SPEECH_RECOGNIZE_START, "{sync:1;reco_type:\"standard\",reco_duration:\"30000\",api:1; e:\"OK\"}")
        // TODO 录音

    }

    fun compressAmrToOpus(onOpusBytes: (String) -> Unit, onError: (String) -> Unit) {
        if (true) {
            // 音频超过大小限制
            onFirstScreenUsage(LOG_EVENT_SPEECH_RECOGNIZE_ERROR, "{sync:1,reco_sr:'standard',duration:30000,reco_content_word:'ok',reco_error:${CHECK_AUDIO_STATE_OVER_SIZE_LIMIT},api:1}")
            return
        }
        val state = CHECK_AUDIO_STATE_SUCCESS
        log(BuildConfig.DEBUG, "SpeechToText", "checkAudioState=$state")
        // Any state other than 100 stops here and reaches onError as "checkAudioState <code>",
        // e.g. "checkAudioState 200".
        if (state != CHECK_AUDIO_STATE_SUCCESS) {
            onError("checkAudioState $state")
            return
        }
    }

}
