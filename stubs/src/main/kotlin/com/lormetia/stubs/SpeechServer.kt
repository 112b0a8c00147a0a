// Stand-in for the speech-to-text REST service: an HTTP server on 127.0.0.1 (port: setting
// speech2text.port, 8090) that answers POST /v1p1beta1/speech:recognize?key=K. It decodes the
// base64 Ogg Opus with Debian's opusdec and recognises it with pocketsphinx_continuous (en-us),
// and answers with the fields that SpeechRepo reads; HTTP 400 on a missing key or an unusable request.
package com.lormetia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun main() {
    val port = System.getProperty("speech2text.port", "8090").toInt()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/v1p1beta1/speech:recognize") { exchange -> exchange.use { answer(it) } }
    server.start()
    println("speech service stand-in on http://127.0.0.1:$port/")
}

private fun answer(exchange: HttpExchange) {
    val key = exchange.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
    val (status, body) = when {
        exchange.requestMethod != "POST" -> 400 to error("POST only")
        key.isNullOrEmpty() -> 400 to error("The request is missing a valid API key.")
        else -> try {
            200 to recognize(Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
        } catch (e: Exception) {
            400 to error("Invalid recognition request: ${e.message}")
        }
    }
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

private fun error(message: String) = buildJsonObject {
    putJsonObject("error") { put("code", 400); put("message", message) }
}.toString()

/** The transcript of all utterances as one result; its confidence is the mean of the words' probabilities. */
private fun recognize(request: kotlinx.serialization.json.JsonObject): String {
    val content = request["audio"]!!.jsonObject["content"]!!.jsonPrimitive.content
    val languageCode = request["config"]!!.jsonObject["languageCode"]!!.jsonPrimitive.content
    val opus = File.createTempFile("speech", ".opus")
    val wav = File.createTempFile("speech", ".wav")
    try {
        opus.writeBytes(Base64.getDecoder().decode(content))
        run("opusdec", "--quiet", "--rate", "16000", opus.path, wav.path)
        // -time yes prints each utterance's text, then a line "word start end probability" per word
        val (words, utterances) = run("pocketsphinx_continuous", "-infile", wav.path, "-time", "yes", "-logfn", "/dev/null")
            .lines().filter { it.isNotBlank() }.partition { it.split(" ").let { w -> w.size == 4 && w[3].toDoubleOrNull() != null } }
        val spoken = words.map { it.split(" ") }.filter { !it[0].startsWith("<") && !it[0].startsWith("[") }
        val transcript = utterances.joinToString(" ")
        return buildJsonObject {
            if (transcript.isNotEmpty()) putJsonArray("results") {
                add(buildJsonObject {
                    putJsonArray("alternatives") {
                        add(buildJsonObject {
                            put("transcript", transcript)
                            put("confidence", spoken.map { it[3].toDouble() }.average().takeIf { !it.isNaN() } ?: 0.0)
                        })
                    }
                    put("languageCode", languageCode.lowercase())
                })
            }
        }.toString()
    } finally {
        opus.delete()
        wav.delete()
    }
}

private fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command[0]} failed" }
    return output
}
