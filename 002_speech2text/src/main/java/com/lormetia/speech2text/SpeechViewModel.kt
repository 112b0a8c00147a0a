/*
 * Runs a shared audio clip through speech recognition and then translation, and publishes each
 * outcome through LiveData. A caller first passes the incoming Intent to handleIntent to get a
 * content URI, then calls commitRecognize off the main thread. commitRecognize checks duration and
 * size, reads the bytes and sends them to GoogleSpeechToText. It joins the transcripts and, if any
 * text came back, hands it to postTrans for translation before posting the transcript result. The
 * API key, language settings, translation and event logging all come from public methods of the
 * same names, looked up by reflection on the Application object, so that class must declare them.
 */
package com.lormetia.speech2text

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lormetia.speech2text.restapi.GoogleSpeechToText
import com.lormetia.speech2text.restapi.SpeechRepo
import com.lormetia.translate.log.log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Size ceiling in bytes: 1024 * 10000 = 10,240,000; checkAudio accepts only sizes from 1 up to one
 * byte below this.
 */
private const val AUDIO_SIZE_LIMIT = 1024 * 10000
/**
 * Duration ceiling in milliseconds, 60,000; a clip must last from 1 to 59,999 ms to pass
 * checkAudio.
 */
private const val AUDIO_DURATION_LIMIT = 60 * 1000
/**
 * Return codes of checkAudio; commitRecognize maps the two limit codes to DurationLimitException
 * and SizeLimitException and goes on for any other value.
 */
private const val CHECK_AUDIO_STATE_SUCCESS = 100
private const val CHECK_AUDIO_STATE_OVER_DURATION_LIMIT = 200
private const val CHECK_AUDIO_STATE_OVER_SIZE_LIMIT = 300
/**
 * Event identifiers passed to the Application's logEvent through reflection.
 */
private const val LOG_EVENT_SPEECH_RECOGNIZE_ENTER = "TB_speech_recognize_enter"
private const val LOG_EVENT_SPEECH_AUTHORITY_SUCCESS = "TB_speech_authority_success"
private const val LOG_EVENT_SPEECH_AUTHORITY_ERROR = "TB_speech_authority_error"
private const val LOG_EVENT_SPEECH_RECOGNIZE_START = "TB_speech_recognize_start"
private const val LOG_EVENT_SPEECH_RECOGNIZE_SUCCESS = "TB_speech_recognize_success"
private const val LOG_EVENT_SPEECH_RECOGNIZE_ERROR = "TB_speech_recognize_error"
private const val LOG_EVENT_SPEECH_TRANSLATE_SUCCESS = "TB_speech_translate_success"
private const val LOG_EVENT_SPEECH_TRANSLATE_ERROR = "TB_speech_translate_error"

class SpeechViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives one Result per commitRecognize call: the recognition response on success, or the
     * limit, empty-content or thrown exception on failure.
     */
    val transcriptLiveData: MutableLiveData<Result<SpeechRepo>> by lazy { MutableLiveData<Result<SpeechRepo>>() }

    /**
     * Receives the translation outcome; it is posted only when a non-empty transcript reached
     * postTrans.
     */
    val translateLiveData: MutableLiveData<Result<TransResult>> by lazy {
        MutableLiveData<Result<TransResult>>()
    }

    /**
     * Posted only when both recognition and translation succeed, pairing the two results.
     */
    val recognizeAndTranslateSuccessLiveData: MutableLiveData<Pair<SpeechRepo, TransResult>> by lazy {
        MutableLiveData<Pair<SpeechRepo, TransResult>>()
    }

    /**
     * Marker failures that observers of transcriptLiveData can tell apart by type; they carry no
     * message.
     */
    class DurationLimitException : Exception()

    class SizeLimitException : Exception()

    /**
     * Copies the content behind the URI into a new file under cacheDir/audio, named with the
     * current millisecond time, and returns its path, or null when the resolver returns no
     * descriptor. The parent directory is created first because FileOutputStream does not create
     * missing directories.
     */
    private fun obtainAudioPath(audioUri: Uri): String? {
        val application = getApplication<Application>()
        val contentResolver = application.contentResolver

        val parcelFileDescriptor =
            contentResolver.openFileDescriptor(audioUri, "r")
                ?: return null


        val audioTempFile = File(application.cacheDir, "audio/temp_" + System.currentTimeMillis())
        if (audioTempFile.parentFile != null && !audioTempFile.parentFile!!.exists()) {
            audioTempFile.parentFile!!.mkdirs()
        }

        val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
        val fileOutputStream = FileOutputStream(audioTempFile)
        val copyLen = fileInputStream.copyTo(fileOutputStream)
        fileOutputStream.close()
        fileInputStream.close()
        log(tag = "SpeechToText", msg = "MainActivity#audioTempFile=$copyLen")
        parcelFileDescriptor.close()
        return audioTempFile.path
    }

    /**
     * Base64-encodes the whole clip without line breaks, since it is embedded in a JSON string,
     * and sends it with the key fetched from the Application; a null key throws before any network
     * call.
     */
    private fun recognizeAudio(audioBytes: ByteArray, languageCode: String = "en-US"): SpeechRepo {
        val base64 =
            Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        val key = getGoogleSpeechToTextKey() ?: throw Exception("google key is null")
        val googleSpeechToText =
            GoogleSpeechToText(key)
        return googleSpeechToText.recognizeBytes(base64, languageCode)
    }

    /**
     * Reads the entire content into memory; a null descriptor throws, which commitRecognize
     * catches and posts as a failure.
     */
    private fun doWork(opusUri: Uri, languageCode: String = "en-US"): SpeechRepo {
        val application = getApplication<Application>()
        val contentResolver = application.contentResolver

        val parcelFileDescriptor: ParcelFileDescriptor? =
            contentResolver.openFileDescriptor(opusUri, "r")

        val opusBytes = parcelFileDescriptor?.let {
            FileInputStream(it.fileDescriptor).readBytes()
        } ?: throw Exception("opus uri not found File")

        return recognizeAudio(opusBytes, languageCode)
    }

    /**
     * Reads the duration from the media metadata and the byte size from the file descriptor, then
     * checks duration before size. A missing or non-numeric duration becomes 0 and fails the
     * duration check. A null descriptor leaves size null, which is outside the range and fails the
     * size check. Example: a 45,000 ms, 2,000,000-byte clip passes; a 60,000 ms clip fails on
     * duration whatever its size.
     */
    private fun checkAudio(audioUri: Uri): Int {
        val application = getApplication<Application>()
        var duration = 0
        var size: Int? = null
        MediaMetadataRetriever().apply {
            setDataSource(application, audioUri)
            duration =
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            release()
        }
        application.contentResolver.openFileDescriptor(audioUri, "r")?.let { fd ->
            size = fd.statSize.toInt()
            fd.close()
        }

        if (duration !in 1 until AUDIO_DURATION_LIMIT) {
            val errorMessage = "duration $duration over limit($AUDIO_DURATION_LIMIT)"
            logEvent(LOG_EVENT_SPEECH_AUTHORITY_ERROR, hashMapOf("errorMessage" to errorMessage))
            log(tag = "SpeechToText", msg = errorMessage)
            return CHECK_AUDIO_STATE_OVER_DURATION_LIMIT
        } else if (size !in 1 until AUDIO_SIZE_LIMIT) {
            val errorMessage = "size $size over limit($AUDIO_SIZE_LIMIT)"
            logEvent(LOG_EVENT_SPEECH_AUTHORITY_ERROR, hashMapOf("errorMessage" to errorMessage))
            log(tag = "SpeechToText", msg = errorMessage)
            return CHECK_AUDIO_STATE_OVER_SIZE_LIMIT
        } else {
            logEvent(LOG_EVENT_SPEECH_AUTHORITY_SUCCESS)
            return CHECK_AUDIO_STATE_SUCCESS
        }
    }

    /**
     * Blocks on metadata, file reading, the HTTP call and translation, and publishes through
     * postValue, so it belongs on a background thread. The language code comes from the edit
     * language, falling back to en-US. It is read before the try block, so a reflection failure
     * there reaches the caller instead of transcriptLiveData.
     */
    fun commitRecognize(audioUri: Uri) {
        val languageCode = audioLanguageCode() ?: "en-US"
        var result: Result<SpeechRepo>
        try {
            when (checkAudio(audioUri)) {
                CHECK_AUDIO_STATE_OVER_DURATION_LIMIT -> {
                    transcriptLiveData.postValue(Result.failure(DurationLimitException()))
                    return
                }
                CHECK_AUDIO_STATE_OVER_SIZE_LIMIT -> {
                    transcriptLiveData.postValue(Result.failure(SizeLimitException()))
                    return
                }
                else -> {
                }
            }

            val speechRepo = doWork(audioUri, languageCode)
            logEvent(LOG_EVENT_SPEECH_RECOGNIZE_SUCCESS, hashMapOf("language" to languageCode))
            val stringBuilder = StringBuilder()
            // Joins the first alternative of each result with no separator, and results without
            // alternatives add nothing. Example: transcripts "Hello" and " world" give "Hello
            // world".
            for (speechResult in speechRepo.results) {
                val text = speechResult.alternatives.firstOrNull()?.transcript ?: ""
                stringBuilder.append(text)
            }
            // Translation runs synchronously here, so the transcript result is posted only after
            // the translation attempt ends. postTrans catches its own exceptions, so a translation
            // failure still leaves the recognition reported as a success.
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                postTrans(stringBuilder.toString(), speechRepo)
                result = Result.success(speechRepo)
            } else {
                result = Result.failure(EmptyContentException())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logEvent(LOG_EVENT_SPEECH_RECOGNIZE_ERROR, hashMapOf("language" to languageCode))
            result = Result.failure(e)
        }

        transcriptLiveData.postValue(result)
    }


    fun handleIntent(intent: Intent): Uri? {
        val data = intent.data
        val audioUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val type = intent.type
        log(tag = "SpeechToText", msg = "MainActivity#data=$data\tstream=$audioUri\ttext=$text\ttype=$type")

        // An absent stream is logged with an empty authority.
        val authority: String = audioUri?.authority ?: ""
        logEvent(LOG_EVENT_SPEECH_RECOGNIZE_ENTER, hashMapOf("authority" to authority))

        if (type != null)
            if (type.startsWith("audio")) {
                if (audioUri?.scheme?.startsWith(ContentResolver.SCHEME_CONTENT) == true) {
                    return audioUri
                }
            }
        return null
    }

    /**
     * Posts a failure when the translation is null or empty, carrying the decoded errorMessage
     * when there is one. Otherwise it posts the result to translateLiveData and the pair to
     * recognizeAndTranslateSuccessLiveData.
     */
    private fun postTrans(transcript: String, speechRepo: SpeechRepo) {
        try {
            val transResult = launchTrans(transcript, speechRepo)
            if (transResult == null || TextUtils.isEmpty(transResult.translation)) {
                translateLiveData.postValue(Result.failure(Exception(transResult?.errorMessage)))
                logEvent(
                    LOG_EVENT_SPEECH_TRANSLATE_ERROR,
                    hashMapOf("errorMessage" to transResult?.errorMessage.orEmpty())
                )
            } else {
                translateLiveData.postValue(Result.success(transResult))
                recognizeAndTranslateSuccessLiveData.postValue(Pair(speechRepo, transResult))
                logEvent(LOG_EVENT_SPEECH_TRANSLATE_SUCCESS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            translateLiveData.postValue(Result.failure(e))
            logEvent(LOG_EVENT_SPEECH_TRANSLATE_ERROR, hashMapOf("errorMessage" to e.message.orEmpty()))
        }
    }

    /**
     * Derives the target language from the recognized language and the two stored preferences;
     * only the part before the first hyphen of the first result's code is compared.
     */
    private fun launchTrans(transcript: String, speechRepo: SpeechRepo): TransResult? {
        val sourceLanguage =
            speechRepo.results.firstOrNull()?.languageCode?.split("-")?.firstOrNull()
        // the recognized language only picks the target; no source language is passed on
        val sl: String? = null

        //NOTE: targetLanguage = language of opposite by source language or system language
        val textLanguage: String = readTextLanguage() ?: Locale.getDefault().language
        val editLanguage: String = readEditLanguage() ?: Locale.getDefault().language
        // Picks whichever stored language differs from the spoken one. Example: text language en,
        // edit language zh and recognized en-US give source en and target zh; if neither stored
        // language matches, the device locale is used.
        val targetLanguage = if (textLanguage == sourceLanguage) {
            editLanguage
        } else if (editLanguage == sourceLanguage) {
            textLanguage
        } else {
            Locale.getDefault().language
        }

        log(tag = "SpeechToText", msg = "sourceLanguage=$sl  targetLanguage=$targetLanguage")
        val translateResult = translate(transcript, sl, targetLanguage)
        if (translateResult == null) return null
        // Decoding uses the default Json configuration, so unknown keys in the translation
        // response throw, and postTrans catches that as a translation failure.
        val transResult = Json.decodeFromString<TransResult>(translateResult)
        transResult.text = transcript
        transResult.sourceLanguage = sl
        transResult.targetLanguage = targetLanguage
        return transResult
    }

    /**
     * Translation response decoded from the Application's JSON string. The three body properties
     * are filled in by launchTrans after decoding; as they are not constructor parameters, the
     * data class equals, hashCode and toString leave them out.
     */
    @Serializable
    data class TransResult(
        val translation: String? = null,
        val errorMessage: String? = null,
        val source: String? = null,
    ) {
        var text: String? = null
        var sourceLanguage: String? = null
        var targetLanguage: String? = null
    }

    /**
     * getMethod needs a public method with exactly three String parameters, or it throws
     * NoSuchMethodException. A null source language is passed through as null, and a non-null
     * return is turned into text with toString.
     */
    private fun translate(
        text: String,
        sourceLanguage: String? = null,
        targetLanguage: String
    ): String? {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(
            "translate",
            String::class.java,
            String::class.java,
            String::class.java
        )
        val translateResult = method.invoke(application, text, sourceLanguage, targetLanguage)
        val result = translateResult?.toString()
        log(tag = "SpeechToText", msg = "translate-result==$result")
        return result
    }

    /**
     * Any return that is not a String, including null, yields null, which callers replace with the
     * device locale language.
     */
    private fun readTextLanguage(): String? {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(
            "readTextLanguage"
        )
        val language = method.invoke(application)
        return language as? String
    }

    private fun readEditLanguage(): String? {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(
            "readEditLanguage"
        )
        val language = method.invoke(application)
        return language as? String
    }

    /**
     * The speech language code is the edit language setting, passed unchanged to recognition.
     */
    private fun audioLanguageCode(): String? {
        return readEditLanguage()
    }

    private fun getGoogleSpeechToTextKey(): String? {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(
            "getGoogleSpeechToTextKey"
        )
        val key = method.invoke(application)
        return key as? String
    }

    /**
     * The parameter type given to getMethod is HashMap itself, so the Application method must
     * declare HashMap rather than Map.
     */
    private fun logEvent(eventId: String, params: HashMap<String, String> = HashMap()) {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(
            "logEvent",
            String::class.java,
            HashMap::class.java
        )
        method.invoke(application, eventId, params)
    }

    class EmptyContentException : Exception()
}
