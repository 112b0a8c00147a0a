/*
 * Turns a shared audio file into recognized text and a translation, reporting each step as an
 * event. handleIntent picks the audio content URI out of a share intent; commitRecognize checks
 * its duration and size, sends the bytes to Google Speech-to-Text, joins the transcripts,
 * translates them and posts results to three LiveData fields. The key, the languages, translation
 * and event logging are all reached by reflection on the running Application, which must declare
 * public methods with those names and parameter types. RecognizeSpeechModel serves the keyboard
 * screen and calls onFirstScreenUsage with the same event names.
 */
package com.lormetia.speech2text

import androidx.lifecycle.ViewModel
import com.lormetia.translate.log.log
import kotlinx.coroutines.launch
import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lormetia.speech2text.restapi.GoogleSpeechToText
import com.lormetia.speech2text.restapi.SpeechRepo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import top.oply.opuslib.OpusTool

/**
 * Duration is compared in milliseconds as MediaMetadataRetriever reports it, so a clip must last 1
 * to 59,999 ms; the size limit is 10 * 1024 * 1000 = 10,240,000 bytes, and a file must be between
 * 1 byte and one byte below that.
 */
private const val AUDIO_DURATION_LIMIT = 60000
private const val AUDIO_SIZE_LIMIT = 10 * 1024 * 1000
/**
 * State codes returned by checkAudio and switched on in commitRecognize; the same numbers appear
 * inside event payload strings.
 */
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

    /**
     * Logs the authority-error event and shows the permission toast from mainScope, then returns
     * before the success and start events.
     */
    fun startRecognize() {
        if (true) {
            onFirstScreenUsage(LOG_EVENT_SPEECH_AUTHORITY_ERROR, "{}")
            mainScope.launch {
                toast(R.string.recognize_speech_dialog_permission)
            }
            return
        }
        onFirstScreenUsage(LOG_EVENT_SPEECH_AUTHORITY_SUCCESS, "{}")
        onFirstScreenUsage(LOG_EVENT_SPEECH_RECOGNIZE_START, "{sync:1;reco_type:\"standard\",reco_duration:\"30000\",api:1; e:\"OK\"}")
        // TODO 录音

    }

    /**
     * Logs a recognize-error event whose reco_error field is CHECK_AUDIO_STATE_OVER_SIZE_LIMIT,
     * 300, and returns before the state check, so neither callback is called on that path.
     */
    fun compressAmrToOpus(onOpusBytes: (String) -> Unit, onError: (String) -> Unit) {
        if (true) {
            // 音频超过大小限制
            onFirstScreenUsage(LOG_EVENT_SPEECH_RECOGNIZE_ERROR, "{sync:1,reco_sr:'standard',duration:30000,reco_content_word:'ok',reco_error:${CHECK_AUDIO_STATE_OVER_SIZE_LIMIT},api:1}")
            return
        }
        val state = CHECK_AUDIO_STATE_SUCCESS
        log(BuildConfig.DEBUG, "SpeechToText", "checkAudioState=$state")
        if (state != CHECK_AUDIO_STATE_SUCCESS) {
            onError("checkAudioState $state")
            return
        }
    }

}

class SpeechViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All three fields are written with postValue, so commitRecognize may run on a background
     * thread; observers receive the latest value on the main thread.
     */
    val transcriptLiveData: MutableLiveData<Result<SpeechRepo>> by lazy {
        MutableLiveData<Result<SpeechRepo>>()
    }

    val translateLiveData: MutableLiveData<Result<TransResult>> by lazy {
        MutableLiveData<Result<TransResult>>()
    }

    /**
     * Gets a value only when recognition and translation both succeed, pairing the recognition
     * response with its translation.
     */
    val recognizeAndTranslateSuccessLiveData
            : MutableLiveData<Pair<SpeechRepo, TransResult>> by lazy {
        MutableLiveData<Pair<SpeechRepo, TransResult>>()
    }

    /**
     * Copies the URI content into a new cache file named audio/temp_ plus the current
     * milliseconds, creating the audio folder first, and returns its path, or null when the
     * resolver gives no descriptor.
     */
    private fun obtainAudioPath(uri: Uri): String? {
        val context = getApplication<Application>()
        context.contentResolver.openFileDescriptor(uri, "r")?.let {
            val audioTempFile = File(context.cacheDir, "audio/temp_" + System.currentTimeMillis())
            audioTempFile.parentFile?.let { file ->
                if (!file.exists()) {
                    file.mkdirs()
                }
            }
            val fis = FileInputStream(it.fileDescriptor)
            val fos = FileOutputStream(audioTempFile)
            val audioTempFileSize = fis.copyTo(fos)
            fos.close()
            fis.close()
            log(tag = "SpeechToText", msg = "MainActivity#audioTempFile=$audioTempFileSize")
            it.close()
            return audioTempFile.path
        }
        return null
    }

    /**
     * Passes both paths to OpusTool.decode with null as the third argument.
     */
    private fun decodeOpus(inputPath: String, outPath: String) {
        val opusTool = OpusTool()
        opusTool.decode(inputPath, outPath, null)
    }

    private fun recognizeAudio(audioBytes: ByteArray, languageCode: String = "en-US"): SpeechRepo {
        // NO_WRAP keeps the Base64 text on one line; a line break would land inside the JSON
        // string literal the request is built from.
        val base64Content = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        // The key comes from the Application through reflection; null aborts with an exception,
        // which commitRecognize turns into a failed result.
        val key = getGoogleSpeechToTextKey() ?: throw Exception("google key is null")
        val googleSpeechToText = GoogleSpeechToText(key)
        return googleSpeechToText.recognizeBytes(base64Content, languageCode)
    }

    /**
     * Reads the whole file into memory and sends it unchanged; commitRecognize runs checkAudio
     * first, so the bytes stay under the size limit. Throws when the resolver returns no
     * descriptor.
     */
    private fun doWork(opusUri: Uri, languageCode: String = "en-US"): SpeechRepo {
        val context = getApplication<Application>()
        context.contentResolver.openFileDescriptor(opusUri, "r")?.let {
            val opusFis = FileInputStream(it.fileDescriptor)
            val data = opusFis.readBytes()
            return recognizeAudio(data, languageCode)
        }
        throw Exception("opus uri not found File")
    }

    /**
     * Duration 0 stands for a missing or unparsable metadata value and fails the duration check. A
     * null descriptor makes fileSize null, which is not in the range, so it fails the size check.
     * Duration is tested first, so a clip failing both reports the duration state. Example: 30,000
     * ms and 2,000,000 bytes returns CHECK_AUDIO_STATE_SUCCESS.
     */
    private fun checkAudio(audioUri: Uri): Int {
        val context = getApplication<Application>()
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(context, audioUri)
        val duration = mediaMetadataRetriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION
        )?.toIntOrNull() ?: 0
        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        mediaMetadataRetriever.release()

        val fileDescriptor =
            context.contentResolver.openFileDescriptor(audioUri, "r")

        // 获取音频文件大小
        val fileSize = fileDescriptor?.statSize?.toInt()
        fileDescriptor?.close()

        if (duration !in 1 until AUDIO_DURATION_LIMIT) {
            val eventValue = "duration $duration over limit($AUDIO_DURATION_LIMIT)"
            // Limit failures are logged under the authority-error event name, with the message as
            // errorMessage.
            logEvent(LOG_EVENT_SPEECH_AUTHORITY_ERROR, hashMapOf("errorMessage" to eventValue))
            log(tag = "SpeechToText", msg = eventValue)
            return CHECK_AUDIO_STATE_OVER_DURATION_LIMIT
        }
        if (fileSize !in 1 until AUDIO_SIZE_LIMIT) {
            val eventValue = "size $fileSize over limit($AUDIO_SIZE_LIMIT)"
            logEvent(LOG_EVENT_SPEECH_AUTHORITY_ERROR, hashMapOf("errorMessage" to eventValue))
            log(tag = "SpeechToText", msg = eventValue)
            return CHECK_AUDIO_STATE_OVER_SIZE_LIMIT
        }
        logEvent(LOG_EVENT_SPEECH_AUTHORITY_SUCCESS)
        return CHECK_AUDIO_STATE_SUCCESS
    }

    /**
     * Blocks on the network through doWork and on translation, so it belongs on a background
     * thread. Example: two results whose first alternatives are "Hello" and " world" give "Hello
     * world"; results with no alternatives add nothing, and an empty join gives
     * EmptyContentException.
     */
    fun commitRecognize(audioUri: Uri) {
        // Runs before the try, so the Application must provide readEditLanguage and any exception
        // from it reaches the caller; a null language falls back to en-US.
        val languageCode = audioLanguageCode() ?: "en-US"
        val res = try {
            when (checkAudio(audioUri)) {
                CHECK_AUDIO_STATE_SUCCESS -> {
                    val speechRepo = doWork(audioUri, languageCode)
                    val stringBuilder = StringBuilder()
                    logEvent(
                        LOG_EVENT_SPEECH_RECOGNIZE_SUCCESS, hashMapOf("language" to languageCode)
                    )
                    speechRepo.results.forEach { r ->
                        val transcript = r.alternatives.firstOrNull()?.transcript ?: ""
                        stringBuilder.append(transcript)
                    }
                    if (stringBuilder.toString().isEmpty()) {
                        Result.failure(EmptyContentException())
                    } else {
                        // Translation runs synchronously here, so translateLiveData is posted
                        // before transcriptLiveData; postTrans catches its own errors, so a failed
                        // translation still leaves recognition a success.
                        postTrans(stringBuilder.toString(), speechRepo)
                        Result.success(speechRepo)
                    }
                }

                CHECK_AUDIO_STATE_OVER_DURATION_LIMIT -> {
                    Result.failure(DurationLimitException())
                }

                CHECK_AUDIO_STATE_OVER_SIZE_LIMIT -> {
                    Result.failure(SizeLimitException())

                }

                else -> {
                    // Any state other than the three codes returns without posting to
                    // transcriptLiveData.
                    return
                }
            }
        } catch (e: Exception) {
            // Network, key, reflection and decoding errors from the steps above all end here as a
            // failed result plus the recognize-error event.
            e.printStackTrace()
            logEvent(LOG_EVENT_SPEECH_RECOGNIZE_ERROR, hashMapOf("language" to languageCode))
            Result.failure(e)
        }
        transcriptLiveData.postValue(res)
    }

    /**
     * Only EXTRA_STREAM can be returned; data and text are just logged. Example: type audio/ogg
     * with a content-scheme stream returns that stream, while type text/plain or a file-scheme
     * stream returns null. The enter event is logged for every intent, with an empty authority
     * when there is no stream.
     */
    fun handleIntent(intent: Intent): Uri? {
        val data: Uri? = intent.data
        val stream: Uri? = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val text: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
        val type: String? = intent.type
        log(tag = "SpeechToText", msg = "MainActivity#data=$data\tstream=$stream\ttext=$text\ttype=$type")

        logEvent(
            LOG_EVENT_SPEECH_RECOGNIZE_ENTER, hashMapOf("authority" to (stream?.authority ?: ""))
        )

        if (type != null && type.startsWith("audio") && stream?.scheme?.startsWith("content") == true) {
            return stream
        }
        return null
    }

    private fun postTrans(transcript: String, speechRepo: SpeechRepo) {
        try {
            val transResult = launchTrans(transcript, speechRepo)
            // TextUtils.isEmpty is true for null, so the non-null assertion is reached only when a
            // translation exists.
            if (!TextUtils.isEmpty(transResult?.translation)) {
                translateLiveData.postValue(Result.success(transResult!!))
                recognizeAndTranslateSuccessLiveData.postValue(speechRepo to transResult)
                logEvent(LOG_EVENT_SPEECH_TRANSLATE_SUCCESS)
            } else {
                // A null result from launchTrans also lands here, giving an exception with a null
                // message and an empty errorMessage.
                translateLiveData.postValue(Result.failure(Exception(transResult?.errorMessage)))
                logEvent(
                    LOG_EVENT_SPEECH_TRANSLATE_ERROR,
                    hashMapOf("errorMessage" to (transResult?.errorMessage ?: ""))
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            translateLiveData.postValue(Result.failure(e))
            logEvent(
                LOG_EVENT_SPEECH_TRANSLATE_ERROR,
                hashMapOf("errorMessage" to (e.message ?: ""))
            )
        }
    }

    private fun launchTrans(transcript: String, speechRepo: SpeechRepo): TransResult? {
        // Source language is the part of the first result's code before the first hyphen, for
        // example en-us gives en; with no results it is null, and translate receives null.
        val sourceLanguage = speechRepo.results.firstOrNull()
            ?.languageCode?.split("-")?.firstOrNull()
        // The target falls back to the device locale language when the Application returns no text
        // language.
        val targetLanguage = readTextLanguage() ?: Locale.getDefault().language
        log(tag = "SpeechToText", msg = "sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage")
        return translate(transcript, sourceLanguage, targetLanguage)?.let {
            // The default Json configuration rejects keys TransResult does not declare, so such a
            // reply throws here and postTrans reports it as a translation failure.
            val transResult = Json.decodeFromString<TransResult>(it)
            transResult.text = transcript
            transResult.sourceLanguage = sourceLanguage
            transResult.targetLanguage = targetLanguage
            transResult
        }
    }

    /**
     * Finds a public translate(String, String, String) on the Application's runtime class and
     * invokes it; any returned object is turned into a string with toString, and null stays null.
     */
    private fun translate(
        text: String,
        sourceLanguage: String? = null,
        targetLanguage: String
    ): String? {
        val application = getApplication<Application>()
        val translate = application.javaClass.getMethod(
            "translate",
            String::class.java,
            String::class.java,
            String::class.java
        )
        return translate.invoke(application, text, sourceLanguage, targetLanguage)?.toString().also {
            log(tag = "SpeechToText", msg = "translate-result==$it")
        }
    }

    private fun readTextLanguage(): String? {
        val application = getApplication<Application>()
        val readTextLanguageMethod = application.javaClass.getMethod("readTextLanguage")
        return readTextLanguageMethod.invoke(application) as? String
    }

    private fun readEditLanguage(): String? {
        val application = getApplication<Application>()
        val readEditLanguageMethod = application.javaClass.getMethod("readEditLanguage")
        return readEditLanguageMethod.invoke(application) as? String
    }

    private fun audioLanguageCode(): String? {
        return readEditLanguage()
    }

    private fun getGoogleSpeechToTextKey(): String? {
        val application = getApplication<Application>()
        val getGoogleSpeechToTextKeyMethod =
            application.javaClass.getMethod("getGoogleSpeechToTextKey")
        return getGoogleSpeechToTextKeyMethod.invoke(application) as? String
    }

    /**
     * Every event goes through the Application's public logEvent(String, HashMap); if that method
     * is absent, getMethod throws NoSuchMethodException.
     */
    private fun logEvent(eventId: String, params: HashMap<String, String> = HashMap()) {
        val application = getApplication<Application>()
        val logEventMethod =
            application.javaClass.getMethod(
                "logEvent",
                String::class.java,
                HashMap::class.java
            )
        logEventMethod.invoke(application, eventId, params)
    }

    /**
     * All constructor fields default to null, so a reply missing any of them still decodes. text
     * and the two language fields live in the body, so the data class equals, hashCode and
     * toString ignore them; launchTrans fills them after decoding.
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
     * Marker failures posted by commitRecognize so observers can tell the outcome by exception
     * type.
     */
    class DurationLimitException : Exception()
    class SizeLimitException : Exception()
    class EmptyContentException : Exception()
}
