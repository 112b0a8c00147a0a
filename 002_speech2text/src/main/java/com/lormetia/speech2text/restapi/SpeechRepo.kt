/*
 * Kotlinx-serializable speech-recognition response: results, each with a language code and scored
 * transcript alternatives, plus billed time.
 */
package com.lormetia.speech2text.restapi

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class SpeechRepo(
    val results: List<Result> = listOf(),
    val totalBilledTime: String = "",
) {
    /**
     * languageCode has no default, so decoding fails when a result omits it.
     */
    @Serializable
    data class Result(
        val alternatives: List<Alternative> = listOf(),
        val languageCode: String
    )

    @Serializable
    data class Alternative(
        val transcript: String,
        val confidence: Double,
    )
}
