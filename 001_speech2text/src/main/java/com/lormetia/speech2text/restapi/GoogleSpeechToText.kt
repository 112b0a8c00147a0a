/*
 * Sends one audio clip to the Google Speech-to-Text recognize endpoint and decodes the JSON reply
 * into SpeechRepo. recognizeBytes builds the body with createRequestContent, appends the API key
 * to the URL as a query value, runs a blocking OkHttp call and either returns the decoded result
 * or throws with the HTTP status message. main runs the same path on a plain JVM, with the audio
 * file path and key taken from system properties.
 */
package com.lormetia.speech2text.restapi

import com.lormetia.translate.log.log
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 谷歌语音转文本
 * 参考文档：
 *  1. [语音api接口](https://cloud.google.com/speech-to-text/docs/reference/rest/v1/speech/recognize?hl=zh-cn)
 *  2. [音频编码规范](https://cloud.google.com/speech-to-text/docs/encoding?hl=zh-cn#speech_rest_v1p1beta1.projects.locations.recognize-request)
 **/

class GoogleSpeechToText(private val apiKey: String) {
    /**
     *   创建请求体中的content内容
     *  @param base64Content base64编码的音频并且需要移除"data:audio/x-wav;base64,"（或其它类型）的前缀
     *  @param languageCode 音频源语种
     * **/
    private fun createRequestContent(base64Content: String, languageCode: String): String {
        // The config fixes Ogg Opus audio at 16,000 Hz with the command_and_search model and
        // automatic punctuation, so callers must send audio in that format.
        val encoding =
            "OGG_OPUS"
        //RAW_OPUS,LINEAR16
        val sampleRateHertz = 16000
        // The JSON is built by string templating without escaping; Base64 text holds only letters,
        // digits, +, / and =, so it fits a JSON string unchanged, while languageCode is inserted
        // raw.
        return """
            {
            	"audio": {
            		"content": "$base64Content"
            	},
            	"config": {
            		"encoding": "$encoding",
            		"sampleRateHertz": $sampleRateHertz,
            		"languageCode": "$languageCode",
            		"model": "command_and_search",
                    "enable_automatic_punctuation":true
            	}
            }
        """.trimIndent()
    }

    fun recognizeBytes(base64Content: String, languageCode: String): SpeechRepo{
        // 请求内容
        val requestContent = createRequestContent(base64Content, languageCode)
        log(tag = TAG, msg = "content=${requestContent}")
        // 请求体
        val requestBody = requestContent.toRequestBody("application/json; charset=utf-8".toMediaType())
        // 请求地址
        val url = "${System.getProperty("speech2text.base_url", BASE_URL)}${PATHS}$apiKey".toHttpUrl()
        // 超时设置
        val client = OkHttpClient.Builder()
                .callTimeout(CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()
        // 请求
        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
        // 执行
        val response = client.newCall(request).execute()
        // string reads the body once and closes it; the text is then logged and printed to
        // standard output.
        val data = response.body?.string()
            .also { log(tag = TAG, msg = it.toString()) }
        println(data)
        if (response.isSuccessful && data != null){
            // Response fields that SpeechRepo does not declare are ignored.
            val repo = Json { ignoreUnknownKeys = true }.decodeFromString<SpeechRepo>(data)
            log(tag = TAG, msg = "repo==$repo   "+repo.results.firstOrNull()?.alternatives?.firstOrNull()?.transcript)
            return repo
        }
        // A non-2xx reply or a missing body ends in an exception carrying the HTTP reason phrase.
        throw Exception(response.message)
    }
}

/**
 * 参考文档：
 *  1. [语音api接口](https://cloud.google.com/speech-to-text/docs/reference/rest/v1/speech/recognize?hl=zh-cn)
 *  2. [音频编码规范](https://cloud.google.com/speech-to-text/docs/encoding?hl=zh-cn#speech_rest_v1p1beta1.projects.locations.recognize-request)
 * **/
private const val BASE_URL = "https://speech.googleapis.com/"

private const val PATHS = "v1p1beta1/speech:recognize?key="

const val TAG = "SpeechToText"

private const val CONNECT_TIMEOUT = 24_000L

private const val READ_TIMEOUT = 24_000L

private const val CALL_TIMEOUT = 24_000L

/**
 * Java's Base64 encoder is used because this entry point runs outside Android; its basic encoder
 * adds no line breaks.
 */
fun main() {
    // 读取音频并进行base64编码
    val filepath = System.getProperty("speech2text.audio", "C:\\CYWork\\AndroidStudioProjects\\GoogleSpeechToText\\app\\src\\main\\res\\raw\\whatsapp.opus")
    val file = File(filepath)
    val byteArray = file.readBytes()
    val content = Base64.getEncoder().encodeToString(byteArray)
    // 源语言语种码 https://cloud.google.com/speech-to-text/docs/languages?hl=zh-cn
    val languageCode = "en-US"
    println(GoogleSpeechToText(System.getProperty("speech2text.key", "")).recognizeBytes(content, languageCode))
}
