package com.lormetia.speech2text

/**
 * 1024 * 10000 = 10,240,000 bytes, about 9.8 MiB.
 */
private const val AUDIO_SIZE_LIMIT = 1024 * 10000
/**
 * 60 * 1000 = 60,000 milliseconds, one minute.
 */
private const val AUDIO_DURATION_LIMIT = 60 * 1000
/**
 * Callers compare check results against these exact codes.
 */
private const val CHECK_AUDIO_STATE_SUCCESS = 100
private const val CHECK_AUDIO_STATE_OVER_DURATION_LIMIT = 200
private const val CHECK_AUDIO_STATE_OVER_SIZE_LIMIT = 300
private const val LOG_EVENT_SPEECH_RECOGNIZE_ENTER = "TB_speech_recognize_enter"
private const val LOG_EVENT_SPEECH_AUTHORITY_SUCCESS = "TB_speech_authority_success"
private const val LOG_EVENT_SPEECH_AUTHORITY_ERROR = "TB_speech_authority_error"
private const val LOG_EVENT_SPEECH_RECOGNIZE_START = "TB_speech_recognize_start"
private const val LOG_EVENT_SPEECH_RECOGNIZE_SUCCESS = "TB_speech_recognize_success"
private const val LOG_EVENT_SPEECH_RECOGNIZE_ERROR = "TB_speech_recognize_error"
private const val LOG_EVENT_SPEECH_TRANSLATE_SUCCESS = "TB_speech_translate_success"
private const val LOG_EVENT_SPEECH_TRANSLATE_ERROR = "TB_speech_translate_error"
