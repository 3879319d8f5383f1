/*
 * Wraps the hosted speech routes for synthesis, number recognition and pronunciation assessment.
 * Each public method checks its inputs, builds a body and calls call, which uses send to attach a
 * bearer token from auth and pass the request to transport. A 401 is retried once with a forced
 * token refresh. Other non-2xx statuses and empty bodies become ServiceFailure. Recognition and
 * assessment also turn any parse or validation error into ServiceFailure.
 */
package com.veltera.danskan.network

import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.practice.AssessedWord
import com.veltera.danskan.practice.Assessment
import com.veltera.danskan.practice.PracticeSpeech
import com.veltera.danskan.practice.valid
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Client for the hosted speech routes: speech synthesis ([speak],
 * [speakIcelandic]), number recognition ([recognizeNumber]) and pronunciation
 * assessment ([assess]).
 *
 * Each request carries the signed-in account's bearer token in the
 * Authorization header. A failure comes back as a [ServiceFailure] with a
 * plain-language message in Icelandic.
 *
 * [baseUrl] is the project host's URL, and [transport] performs the HTTP
 * exchange.
 */
class SpeechService(
    private val baseUrl: String,
    private val auth: AuthRepository,
    private val transport: Transport,
) : PracticeSpeech {

    /** Request speech audio for Icelandic text. */
    override suspend fun speakIcelandic(text: String): ByteArray {
        require(text.isNotBlank())
        // Uses the same route as speak, but with language "is" and no voice field.
        val body = JSONObject().put("texti", text).put("mal", "is").toString().toByteArray(Charsets.UTF_8)
        return call("rodd", body, "application/json")
    }

    override suspend fun recognizeNumber(audio: ByteArray): String {
        // This check runs outside any try, so bad input throws IllegalArgumentException rather
        // than ServiceFailure.
        require(audio.isNotEmpty() && audio.size <= MAX_AUDIO_BYTES)
        val body = call("hlusta", audio, "audio/wav", mapOf(HEADER_LANGUAGE to "da"))
        return try {
            val json = JSONObject(String(body, Charsets.UTF_8))
            // Prefer the Danish hearing; fall back to the matched text.
            json.optJSONObject("hlustanir")?.getString("da") ?: json.getString("texti")
        } catch (e: Exception) {
            // If hlustanir is present but lacks "da", getString throws and texti is never tried,
            // so the result is this failure.
            throw ServiceFailure("Ekki tókst að heyra töluna. Reyndu aftur.")
        }
    }

    override suspend fun assess(audio: ByteArray, reference: String): Assessment {
        require(audio.isNotEmpty() && audio.size <= MAX_AUDIO_BYTES && reference.isNotBlank())
        // Percent-encode everything but letters and digits, spaces as `%20`.
        val reference = URLEncoder.encode(reference, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("-", "%2D")
            .replace("_", "%5F")
            .replace(".", "%2E")
        // URLEncoder already turns a literal "+" into "%2B", so the "+" replacement only rewrites
        // spaces. For example "en-to dag" becomes "en%2Dto%20dag".
        val body = call("meta", audio, "audio/wav", mapOf(HEADER_REFERENCE to reference))
        try {
            val json = JSONObject(String(body, Charsets.UTF_8))
            val arr = json.getJSONArray("ord")
            // A verdict must hold between 1 and 500 words.
            require(1 <= arr.length() && arr.length() < 501)
            val words = (0 until arr.length()).map { i ->
                val w = arr.getJSONObject(i)
                val fault = w.getString("villa")
                // Only known fault kinds are accepted.
                require(fault in setOf("None", "Mispronunciation", "Omission", "Insertion"))
                val score = w.getDouble("einkunn")
                // Every word's score is range-checked, including an Omission's, even though that
                // score is then dropped.
                require(score.isFinite() && score in 0.0..100.0)
                // An Omission is stored with score 0.0 whatever the service sent.
                AssessedWord(w.getString("ord"), if (fault == "Omission") 0.0 else score, fault)
                    .also { require(it.valid) }
            }
            // The overall score may be absent.
            val overall = if (json.isNull("einkunn")) null else json.getDouble("einkunn")
                .also { require(it.isFinite() && it in 0.0..100.0) }
            // The also check above binds only to getDouble, so a null overall skips it. A missing
            // texti yields an empty string.
            return Assessment(json.optString("texti", ""), words, overall)
        } catch (e: Exception) {
            // Any failed require or JSON lookup above lands here, and the original exception is
            // discarded.
            throw ServiceFailure("Ekki fékkst gilt mat á upptökunni. Reyndu aftur; fyrri niðurstaða helst óbreytt.")
        }
    }

    override suspend fun speak(text: String, voice: Voice): ByteArray {
        require(text.isNotBlank())
        val body = JSONObject()
            .put("texti", text)
            .put("mal", "da")
            .put("voice", voice.providerId)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return call("rodd", body, "application/json")
    }

    private suspend fun call(
        route: String,
        body: ByteArray,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
    ): ByteArray {
        // On 401, retry once with a refreshed token.
        var response = send(route, body, contentType, headers, false)
        // The retry resends the same body. A second 401 falls through to the status mapping below.
        if (response.status == 401) {
            response = send(route, body, contentType, headers, true)
        }
        // For example, 429 gets the busy message, 401 or 403 gets the access message, and 500 gets
        // the generic one.
        if (response.status !in 200..299) {
            throw ServiceFailure(
                when (response.status) {
                    429 -> "Talþjónustan er upptekin. Bíddu augnablik og reyndu aftur."
                    401, 403 -> "Aðgangurinn að talæfingum hefur ekki verið staðfestur. Skráðu þig aftur inn eða hafðu samband við okkur."
                    else -> "Náði ekki sambandi við talþjónustuna. Reyndu aftur."
                },
            )
        }
        // A 2xx with no bytes is still a failure, so callers never receive an empty array.
        if (response.body.isEmpty()) throw ServiceFailure("Ekkert svar barst frá talþjónustunni. Reyndu aftur.")
        return response.body
    }

    private suspend fun send(
        route: String,
        body: ByteArray,
        contentType: String,
        headers: Map<String, String>,
        forceRefresh: Boolean,
    ): Response {
        // A refresh is forced only on the retry after a 401.
        val token = auth.token(forceRefresh)
        // Content-Type and Authorization are added last, so they override any same-named caller
        // header.
        return transport.send(
            Request(
                "$baseUrl/functions/v1/freja/$route",
                body,
                headers + mapOf(
                    HEADER_CONTENT_TYPE to contentType,
                    HEADER_AUTHORIZATION to "Bearer $token",
                ),
            ),
        )
    }

    private companion object {
        /**
         * This is an inclusive upper bound on the audio size checked by recognizeNumber and
         * assess.
         */
        const val MAX_AUDIO_BYTES = 1920044

        const val HEADER_CONTENT_TYPE = "Content-Type"

        const val HEADER_LANGUAGE = "X-Danskan-Language"

        const val HEADER_AUTHORIZATION = "Authorization"

        const val HEADER_REFERENCE = "X-Vidmid"
    }
}
