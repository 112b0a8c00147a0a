/*
 * Serializable model of a speech recognition reply: results, each with a language code and
 * confidence-scored transcript alternatives.
 */
package com.lormetia.speech2text.restapi

import kotlinx.serialization.Serializable

@Serializable
data class SpeechRepo(
    val results: List<Result> = emptyList()
) {
    @Serializable
    data class Result(
        val alternatives: List<Alternative> = emptyList(),
        val languageCode: String
    )

    @Serializable
    data class Alternative(
        val transcript: String,
        val confidence: Double
    )
}
