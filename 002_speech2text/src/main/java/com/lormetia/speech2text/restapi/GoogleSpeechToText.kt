/*
 * Sends a Base64-encoded audio clip to the Google Cloud Speech-to-Text v1p1beta1 recognize
 * endpoint and decodes the reply into SpeechRepo. recognizeBytes builds the JSON body, posts it
 * synchronously through a fresh OkHttp client and throws on a failed or bodiless response. main
 * runs the same path from the command line.
 */
package com.lormetia.speech2text.restapi

import com.lormetia.translate.log.log
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

const val TAG = "SpeechToText"

class GoogleSpeechToText(private val apiKey: String) {

    /**
     * The encoding, the 16000 Hz sample rate and the command_and_search model are fixed, so every
     * clip is declared as Ogg Opus at that rate.
     */
    private fun createRequestContent(base64Content: String, languageCode: String): String {
        val encoding = "OGG_OPUS"
        val sampleRateHertz = 16000
        val speechRecognitionModel = "command_and_search"

        return """
            {
            	"audio": {
            		"content": "$base64Content"
            	},
            	"config": {
            		"encoding": "$encoding",
            		"sampleRateHertz": $sampleRateHertz,
            		"languageCode": "$languageCode",
            		"model": "$speechRecognitionModel",
                    "enable_automatic_punctuation":true
            	}
            }
        """.trimIndent()
    }

    // Blocking call; must not run on the main thread.
    fun recognizeBytes(base64Content: String, languageCode: String): SpeechRepo {
        val contentBody = createRequestContent(base64Content, languageCode)
        log(tag = TAG, msg = "content=$contentBody")
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody: RequestBody = contentBody.toRequestBody(mediaType)
        // The speech2text.base_url system property can replace the base URL, and the API key is
        // appended as the value of the key query parameter.
        val url = "${System.getProperty("speech2text.base_url", BASE_URL)}${PATHS}${apiKey}".toHttpUrl()
        // Only the call timeout, 24,000 ms, is set; it bounds the whole request from connecting to
        // reading the body.
        val client = OkHttpClient.Builder()
            .callTimeout(CALL_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url(url).post(requestBody).build()
        val response = client.newCall(request).execute()
        val json = response.body?.string()
        log(false, TAG, json.toString())
        // A non-2xx status or a missing body throws, with the HTTP reason phrase as the message.
        if(!response.isSuccessful || json == null) throw Exception(response.message)
        // Keys that SpeechRepo does not declare are ignored.
        val repo = Json { ignoreUnknownKeys = true }.decodeFromString<SpeechRepo>(json)
        log(tag = TAG, msg = "repo==$repo   ${repo.results.firstOrNull()?.alternatives?.firstOrNull()?.transcript}")
        return repo
    }

}

private const val READ_TIMEOUT = 1000L * 24
private const val CONNECT_TIMEOUT = 1000L * 24
private const val CALL_TIMEOUT = 1000L * 24

private const val BASE_URL = "https://speech.googleapis.com/"
private const val PATHS = "v1p1beta1/speech:recognize?key="

/**
 * Reads the audio path and the API key from system properties, encodes the file with the JDK
 * Base64 encoder and prints the decoded response.
 */
fun main() {
    val opusFile = File(System.getProperty("speech2text.audio", "C:\\DevWork\\AndroidStudioProjects\\GoogleSpeechToText\\app\\src\\main\\res\\raw\\whatsapp.opus"))
    val content = Base64.getEncoder().encodeToString(opusFile.readBytes())
    val languageCode = "en-US"
    println(GoogleSpeechToText(System.getProperty("speech2text.key", "")).recognizeBytes(content, languageCode))
}
