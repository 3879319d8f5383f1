/*
 * Records what a tester saw in one exercise, with a random id and a timestamp fixed when the
 * snapshot is created. payload turns it into one JSON object for the sender. That object holds a
 * readable text summary and base64 attachments: the structured JSON always, and the recording only
 * when requested and non-empty. The size checks throw IllegalArgumentException, which the
 * controller's send reports as its fallback error.
 */
package com.veltera.danskan.practice

import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class FeedbackSnapshot(
    val exercise: String,
    val mode: String = "practice",
    val reference: String? = null,
    val prompt: String? = null,
    val voice: String,
    val speed: Float,
    val score: Double? = null,
    val words: List<AssessedWord> = emptyList(),
    val error: String? = null,
    val audio: ByteArray? = null,
    val id: String = UUID.randomUUID().toString(),
    val time: String = Instant.now().toString()
) {
    fun payload(comment: String, includeAudio: Boolean, version: String, device: String): JSONObject {
        // The controller truncates comments to this length, so this check only catches other
        // callers.
        require(comment.length <= 4_000)
        // wav is null when audio is excluded or empty, so audioIncluded and the wav attachment
        // follow the same decision.
        val wav = audio?.takeIf { includeAudio && it.isNotEmpty() }
        val body = JSONObject().put("schemaVersion", 1).put("id", id).put("recordedAt", time)
            .put("exercise", exercise).put("mode", mode).put("reference", reference ?: JSONObject.NULL)
            .put("prompt", prompt ?: JSONObject.NULL).put("voice", voice).put("playbackRate", speed)
            .put("appVersion", version).put("device", device).put("comment", comment)
            .put("displayedScore", score ?: JSONObject.NULL).put("error", error ?: JSONObject.NULL)
            .put("audioIncluded", wav != null)
            .put("displayedWords", JSONArray(words.map { JSONObject().put("word", it.text).put("score", it.score).put("error", it.error) }))
        // Indenting by two spaces keeps the attached JSON readable. The same text is also the
        // first attachment.
        val text = body.toString(2)
        val attachments = JSONArray().put(attachment(this, "json", text.toByteArray()))
        wav?.let { attachments.put(attachment(this, "wav", it)) }
        val message = """
            Tilkynning úr Danskan fyrir Android

            Athugasemd: ${comment.ifBlank { "Engin skrifleg athugasemd." }}
            Æfing: $exercise
            Viðmið: ${reference ?: "Ekki tiltækt"}
            Síðasta spurning: ${prompt ?: "Á ekki við"}
            Einkunn sem birtist: ${score ?: "Ekki tiltæk"}
            Rödd: $voice · Hraði: ${(speed * 100).toInt()}%
            Villa: ${error ?: "Engin villutilkynning"}
            Útgáfa: $version · $device
            Upptaka fylgir: ${if (wav != null) "Já, valið af prófanda" else "Nei"}
            Tími: $time
            Auðkenni: $id
        """.trimIndent()
        // Base64 grows data by about four thirds, so a recording of roughly 3 MB already pushes
        // the serialized object past this limit.
        return JSONObject().put("texti", message).put("vidhengi", attachments).also {
            require(it.toString().toByteArray().size < 4_000_000)
        }
    }

    /**
     * Both attachments share the snapshot id in their filename and differ only by extension.
     */
    private fun attachment(snapshot: FeedbackSnapshot, extension: String, data: ByteArray) =
        JSONObject().put("filename", "danskan-feedback-${snapshot.id}.$extension")
            .put("content", Base64.getEncoder().encodeToString(data))
}
