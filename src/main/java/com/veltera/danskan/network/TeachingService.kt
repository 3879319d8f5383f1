/*
 * Sends a learner's question or recorded audio to a remote function route and turns the JSON reply
 * into app types. Both public calls go through call(), which builds the URL, sends the request
 * with a bearer token and retries once with a refreshed token after a 401. It also turns any
 * non-2xx status into a ServiceFailure carrying a user-facing message. Any malformed reply is
 * likewise reported as ServiceFailure, so callers handle a single failure type.
 */
package com.veltera.danskan.network

import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.practice.SavedQuestion
import com.veltera.danskan.practice.StudyExample
import com.veltera.danskan.practice.TeacherAnswer
import com.veltera.danskan.practice.objects
import org.json.JSONArray
import org.json.JSONObject

/** Ask the Freja edge function (`spyrja`) and decode its `{svar, daemi, flokkur}`
 *  reply into a [TeacherAnswer]. */
class TeachingService(
    private val baseUrl: String,
    private val auth: AuthRepository,
    private val transport: Transport,
) : TeacherService {

    override suspend fun ask(question: String, history: List<SavedQuestion>): TeacherAnswer {
        // The require sits outside the try below, so blank or oversized input fails with
        // IllegalArgumentException before any network call is made.
        require(question.isNotBlank() && question.length <= MAX_CHARS)

        val body = JSONObject().put("spurning", question)
        // Only the last four saved questions are sent, and an empty history sends an empty array.
        body.put("saga", JSONArray(history.takeLast(4).map { item ->
            JSONObject().put("spurning", item.question).put("svar", item.answer.text)
        }))

        val data = call("spyrja", body.toString().toByteArray(), "application/json")
        // A missing key, a wrong type or invalid JSON all become the same ServiceFailure, and the
        // original exception is dropped.
        return try {
            val json = JSONObject(String(data))
            val examples = json.getJSONArray("daemi").objects().map { item ->
                StudyExample(
                    item.getString("da"),
                    item.getString("is"),
                    if (item.isNull("framburdur")) null else item.getString("framburdur"),
                )
            }
            TeacherAnswer(
                text = json.getString("svar"),
                examples = examples,
                category = json.optString("flokkur", ""),
            )
        } catch (_: Exception) {
            throw ServiceFailure("Svarið barst ekki rétt. Spurningin þín er enn hér svo þú getir reynt aftur.")
        }
    }

    override suspend fun transcribe(audio: ByteArray): String {
        require(audio.isNotEmpty() && audio.size <= MAX_AUDIO_BYTES)
        val data = call("hlusta", audio, "audio/wav")
        return try {
            val json = JSONObject(String(data))
            val listening = json.optJSONObject("hlustanir")
            var danish = listening?.optString("da", "").orEmpty()
            val icelandic = listening?.optString("is", "").orEmpty()
            // If "is" is blank, the "da" text is used, falling back to "texti". Otherwise "da"
            // wins only when "mal" is "da", "vissa" is at least 0.85 and "da" is non-blank. With
            // "vissa" 0.8, for example, the "is" text is returned.
            danish = when {
                icelandic.isBlank() -> danish.ifBlank { json.optString("texti", "") }
                json.optString("mal") == "da" && json.optDouble("vissa", 0.0) >= CONFIDENCE && danish.isNotBlank() ->
                    danish
                else -> icelandic
            }
            // A blank result throws inside the try, so it also surfaces as ServiceFailure.
            danish.trim().also { require(it.isNotEmpty()) }
        } catch (_: Exception) {
            throw ServiceFailure("Heyrði ekki spurninguna. Reyndu aftur eða skrifaðu hana.")
        }
    }

    private suspend fun call(route: String, body: ByteArray, contentType: String): ByteArray {
        val url = "$baseUrl/functions/v1/freja/$route"
        // The first attempt uses the current token. Only a 401 triggers one retry with a forced
        // refresh, and a second 401 falls through to the error below.
        var response = sendRequest(url, body, contentType, forceRefresh = false)
        if (response.status == 401) {
            response = sendRequest(url, body, contentType, forceRefresh = true)
        }
        if (response.status !in 200..299) {
            throw ServiceFailure(
                when (response.status) {
                    401, 403 -> "Aðgangur hefur ekki verið staðfestur. Skráðu þig aftur inn eða hafðu samband við okkur."
                    429 -> "Þjónustan er upptekin. Bíddu augnablik og reyndu aftur."
                    else -> "Náði ekki sambandi. Spurningin þín er enn hér svo þú getir reynt aftur."
                },
            )
        }
        return response.body
    }

    private suspend fun sendRequest(
        url: String,
        body: ByteArray,
        contentType: String,
        forceRefresh: Boolean,
    ): Response {
        // The token is fetched for each request, so the retry picks up the refreshed one.
        val token = auth.token(forceRefresh)
        return transport.send(
            Request(
                url,
                body,
                mapOf(
                    "Content-Type" to contentType,
                    "Authorization" to "Bearer $token",
                ),
            ),
        )
    }

    private companion object {
        const val MAX_CHARS = 2000
        const val MAX_AUDIO_BYTES = 1_920_044
        const val CONFIDENCE = 0.85
    }
}
