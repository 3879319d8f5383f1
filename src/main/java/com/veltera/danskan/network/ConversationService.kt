/*
 * Sends one spoken conversation turn to a streaming endpoint and hands each parsed NDJSON line to
 * the caller's receive callback as a ConversationEvent. converse checks the lesson, history and
 * audio, then builds one JSON body that puts a fixed user opener before the history. A local send
 * function streams that body through transport and parses each line. The heard and reply flags are
 * shared across those lines and enforce the order heyrt, then svar, with hljod lines allowed only
 * in certain states. A 401 before anything is heard is retried once, and other non-2xx statuses or
 * an incomplete stream end in ServiceFailure.
 */
package com.veltera.danskan.network

import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.practice.ConversationLesson
import com.veltera.danskan.practice.ConversationMessage
import com.veltera.danskan.practice.ConversationReply
import com.veltera.danskan.practice.LanguageCorrection
import com.veltera.danskan.practice.LessonLine
import com.veltera.danskan.practice.objects
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CancellationException

class ConversationService(
    private val baseUrl: String,
    private val auth: AuthRepository,
    private val transport: Transport,
) : ConversationSpeech {
    override suspend fun converse(
        lesson: ConversationLesson,
        history: List<ConversationMessage>,
        audio: ByteArray,
        voice: Voice,
        receive: suspend (ConversationEvent) -> Unit,
    ) {
        // Audio must be non-empty and at most 1,920,044 bytes. A failed require throws
        // IllegalArgumentException before any request is made.
        require(audio.isNotEmpty() && audio.size <= 1_920_044 && lesson.context.isNotBlank())
        require(history.isNotEmpty() && history.last().role == "assistant")
        val conversation = JSONArray().put(JSONObject().put("role", "user").put("content", "(Samtalið hefst.)"))
        // Messages must alternate assistant (even index) and user (odd index), so with the opener
        // the array runs user, assistant, user, … and ends on assistant. For example, assistant,
        // user, assistant passes, while user, assistant fails at index 0.
        history.forEachIndexed { index, message ->
            require(message.role == if (index % 2 == 0) "assistant" else "user")
            require(message.text.isNotBlank())
            conversation.put(JSONObject().put("role", message.role).put("content", message.text))
        }
        val body = JSONObject()
            .put("samhengi", JSONObject().put("adstaeda", lesson.context).put("strangleiki", "midlungs").put("islenskaLeyfd", true)
                .put("stig", when (lesson.level) { 2 -> "grunnur"; 3 -> "godur"; else -> "byrjandi" }))
            .put("samtal", conversation).put("wav", Base64.getEncoder().encodeToString(audio)).put("voice", voice.providerId).toString().toByteArray()
        // These flags outlive a single send call, which is why the retry is only taken while heard
        // is still false.
        var heard = false
        var reply: ConversationReply? = null
        // Null or blank optional fields are treated as absent.
        fun optional(value: JSONObject, key: String): String? =
            if (value.isNull(key)) null else value.getString(key).takeIf { it.isNotBlank() }
        @Suppress("ReturnCount", "ThrowsCount", "CyclomaticComplexMethod", "LongMethod")
        suspend fun send(retry: Boolean): Response {
            val headers = mapOf("Content-Type" to "application/json", "Accept" to "application/x-ndjson", "Authorization" to "Bearer ${auth.token(retry)}")
            return transport.stream(Request("$baseUrl/functions/v1/freja/samtal", body, headers)) { line ->
                val event = runCatching {
                    val value = JSONObject(line)
                    when (value.getString("t")) {
                        "heyrt" -> {
                            // A heyrt line is accepted only once and only before a reply.
                            require(!heard && reply == null);
                            val text = value.getJSONObject("framburdur").getString("texti");
                            require(text.isNotBlank()); heard = true; ConversationEvent.Heard(text)
                        }
                        "svar" -> {
                            // A svar line needs a prior heyrt, and a second svar fails.
                            require(heard && reply == null); val response = value.getJSONObject("svar")
                            val language = response.getString("malNemanda")
                            require(language == "da" || language == "is")
                            val said = response.getString("skildi"); require(said.isNotBlank())
                            val utterance = response.getString("svar")
                            require(utterance.isNotBlank())
                            val created = ConversationReply(
                                said,
                                language,
                                utterance,
                                optional(response, "thyding"),
                                optional(response, "islenska"),
                                response.getJSONArray("leidrettingar").objects().map {
                                    LanguageCorrection(
                                        it.getString("sagt"),
                                        it.getString("rett"),
                                        it.getString("skyring"),
                                    )
                                },
                                response.optJSONArray("tillogur")?.objects()
                                    ?.map { LessonLine(it.getString("da"), it.getString("is")) }
                                    ?: emptyList(),
                                response.getBoolean("adstaeduLokid"),
                            )
                            reply = created; ConversationEvent.Reply(created)
                        }
                        "hljod" -> {
                            // A "da" audio line is valid only before the reply, and an "is" audio
                            // line only after a reply whose language is "is". With a "da" reply,
                            // every later hljod line fails.
                            require(
                                heard && (
                                    (value.getString("mal") == "da" && reply == null) ||
                                        (value.getString("mal") == "is" && reply?.language == "is")
                                    ),
                            );
                            val text = value.getString("texti");
                            // Invalid Base64 makes decode throw IllegalArgumentException, which is
                            // mapped to the generic failure below.
                            require(text.isNotBlank()); val audioBytes = Base64.getDecoder().decode(value.getString("mp3"))
                            require(audioBytes.isNotEmpty())
                            ConversationEvent.Audio(value.getString("mal"), text, audioBytes)
                        }
                        else -> throw ServiceFailure("Samtalssvarið barst ekki heilt. Reyndu þessa umferð aftur.")
                    }
                }.getOrElse { if (it is CancellationException) throw it; if (it is ServiceFailure) throw it; if (it !is Exception) throw it; throw ServiceFailure("Samtalssvarið barst ekki heilt. Reyndu þessa umferð aftur.") }
                // receive runs outside runCatching, so its exceptions reach the caller unwrapped,
                // in line order.
                receive(event)
            }
        }
        val first = send(false)
        // Retry once with a refreshed token if rejected before anything was heard.
        val response = if (first.status == 401 && !heard) send(true) else first
        if (response.status !in 200..299)
            throw ServiceFailure(
                when (response.status) {
                    // This message is reached by a 401 on the retry, or by a 401 after a heyrt
                    // line.
                    401, 403 -> "Aðgangurinn að talæfingum hefur ekki verið staðfestur. Skráðu þig aftur inn eða hafðu samband við okkur."
                    429 -> "Talþjónustan er upptekin. Bíddu augnablik og reyndu aftur."
                    else -> "Náði ekki sambandi við talþjónustuna. Reyndu aftur."
                },
            )
        // Even a 2xx stream fails if it ended without both a heyrt and a svar line.
        if (!heard || reply == null) throw ServiceFailure("Samtalssvarið barst ekki heilt. Reyndu þessa umferð aftur.")
    }
}
