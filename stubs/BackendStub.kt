// A local stand-in for the app's backend, used by the tests and by the README's start. It listens
// on 127.0.0.1 and computes every answer from the request it is given: sign-in checks the nonce
// against the Google ID token, sessions are kept in memory, speech is synthesized with Debian's
// espeak-ng, and billing answers from its own rules.
//
// Speech recognition, pronunciation scoring, the conversation partner and the teacher cannot be
// had here, so those routes answer plainly:
// - recognition (hlusta, samtal) hears nothing in silent audio and otherwise hears `transcript`,
//   which a test sets;
// - scoring (meta) grades each reference word by the loudness of its share of the recording;
// - the conversation partner (samtal) echoes what it heard and asks for more, ending after the
//   learner's third turn;
// - the teacher (spyrja) says it is a stand-in and gives one example built from the question's
//   last word.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class BackendStub : AutoCloseable {
    data class Call(val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray)

    /** What "recognition" hears in audio that is not silent. */
    @Volatile var transcript: String = ""

    /** The answer to `danskan-billing/access`; by default an account with nothing paid. */
    @Volatile var billingAccess: () -> JSONObject = {
        JSONObject()
            .put("ownedCourses", JSONArray())
            .put("customerIds", JSONArray())
            .put("environment", "live")
            .put("basePaidUntil", JSONObject.NULL)
            .put("previewAccess", false)
            .put("checkoutEnabled", true)
    }

    /** Runs before each pronunciation score is answered; a test may hold the answer here. */
    @Volatile var beforeAssessment: () -> Unit = {}

    private val reportList = CopyOnWriteArrayList<JSONObject>()
    private val callList = CopyOnWriteArrayList<Call>()

    /** Each feedback body received, in order. */
    val reports: List<JSONObject> get() = reportList

    /** Every request received, in order; header names are lower-cased. */
    val calls: List<Call> get() = callList

    private class Session(val userId: String, val access: String, val refresh: String)
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private val userIds = ConcurrentHashMap<String, String>() // Google subject -> user id
    private val byAccess = ConcurrentHashMap<String, Session>()
    private val byRefresh = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    private val executor: ExecutorService =
        Executors.newCachedThreadPool { task -> Thread(task, "backend-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = this@BackendStub.executor
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery
            val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") }
            val body = exchange.requestBody.readBytes()
            callList += Call(path, query, headers, body)
            val reply = try {
                route(path, query, headers, body)
            } catch (_: Exception) {
                failure(500, "internal")
            }
            if (reply.body.isNotEmpty()) exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, query: String?, headers: Map<String, String>, body: ByteArray): Reply {
        val params = query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val bearer = headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return when {
            path == "/auth/v1/token" && params["grant_type"] == "id_token" -> signIn(JSONObject(String(body)))
            path == "/auth/v1/token" && params["grant_type"] == "refresh_token" -> refresh(JSONObject(String(body)))
            path == "/auth/v1/logout" -> {
                val session = bearer?.let { byAccess.remove(it) } ?: return failure(401, "unauthorized")
                byRefresh.remove(session.refresh)
                Reply(204)
            }
            path.startsWith("/functions/v1/") ->
                if (bearer == null || !byAccess.containsKey(bearer)) failure(401, "unauthorized")
                else function(path.removePrefix("/functions/v1/"), headers, body)
            else -> failure(404, "not_found")
        }
    }

    // ---- Auth ----

    private fun signIn(request: JSONObject): Reply {
        // Only the nonce is checked: the token's signature is not, as there are no Google keys here.
        val subject = runCatching {
            require(request.getString("provider") == "google")
            val payloadPart = request.getString("id_token").split(".")[1]
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(payloadPart)))
            require(sha256Hex(request.getString("nonce")) == payload.getString("nonce"))
            payload.getString("sub")
        }.getOrNull() ?: return failure(400, "invalid_grant")
        return issue(userIds.computeIfAbsent(subject) { UUID.randomUUID().toString() })
    }

    private fun refresh(request: JSONObject): Reply {
        val old = byRefresh.remove(request.optString("refresh_token")) ?: return failure(400, "invalid_grant")
        byAccess.remove(old.access)
        return issue(old.userId)
    }

    private fun issue(userId: String): Reply {
        val session = Session(userId, randomHex(32), randomHex(32))
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return ok(
            JSONObject()
                .put("access_token", session.access)
                .put("refresh_token", session.refresh)
                .put("expires_in", 3600)
                .put("token_type", "bearer")
                .put("user", JSONObject().put("id", userId).put("is_anonymous", false)),
        )
    }

    // ---- Functions ----

    private fun function(name: String, headers: Map<String, String>, body: ByteArray): Reply = when (name) {
        "freja/rodd" -> {
            val request = JSONObject(String(body))
            when (request.optString("mal")) {
                "da" -> Reply(200, speak(request.getString("texti"), request.optString("voice")), "audio/wav")
                "is" -> Reply(200, espeak("is", request.getString("texti")), "audio/wav")
                else -> failure(400, "invalid_language")
            }
        }
        "freja/hlusta" -> ok(JSONObject().put("texti", if (silent(samples(body))) "" else transcript))
        "freja/meta" -> beforeAssessment().let { assess(headers["x-vidmid"], body) }
        "freja/samtal" -> converse(JSONObject(String(body)))
        "freja/spyrja" -> answer(JSONObject(String(body)))
        "danskan-tilkynning" -> {
            val report = runCatching { JSONObject(String(body)) }.getOrNull()
            if (report == null || report.opt("texti") !is String || report.optJSONArray("vidhengi") == null) {
                failure(400, "invalid_report")
            } else {
                reportList += report
                ok(JSONObject().put("sent", true))
            }
        }
        "danskan-billing/access" -> ok(billingAccess())
        "danskan-billing/checkout" -> {
            val sku = JSONObject(String(body)).optString("sku")
            if (sku !in setOf("base", "course2", "course3")) failure(400, "invalid_sku")
            else ok(JSONObject().put("url", "https://checkout.creem.io/pay/$sku-${randomHex(8)}"))
        }
        "danskan-billing/portal" -> {
            val customer = JSONObject(String(body)).optString("customerId")
            if (customer.isBlank()) failure(400, "invalid_customer")
            else ok(JSONObject().put("url", "https://creem.io/portal/${URLEncoder.encode(customer, Charsets.UTF_8)}"))
        }
        else -> failure(404, "not_found")
    }

    /** Grades each reference word by the loudness of its equal share of the recording. */
    private fun assess(encodedReference: String?, wav: ByteArray): Reply {
        // "+" is kept literal: the app encodes spaces as %20.
        val reference = encodedReference?.let { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8).trim() }
        if (reference.isNullOrEmpty()) return failure(400, "missing_reference")
        // A recognizer hears words, not punctuation: tokens without a letter or digit are left out.
        val words = reference.split(Regex("\\s+")).filter { word -> word.any { it.isLetterOrDigit() } }
        if (words.isEmpty()) return failure(400, "missing_reference")
        val samples = samples(wav)
        val scored = words.mapIndexed { i, word ->
            val level = rms(samples, i * samples.size / words.size, (i + 1) * samples.size / words.size)
            val score = if (level < SILENCE) 0 else min(100, (100 * level / 2000).roundToInt())
            val fault = when {
                level < SILENCE -> "Omission"
                score >= 70 -> "None"
                else -> "Mispronunciation"
            }
            word to (fault to score)
        }
        val ord = JSONArray(scored.map { (word, verdict) ->
            JSONObject().put("ord", word).put("villa", verdict.first).put("einkunn", verdict.second)
        })
        val overall = scored.map { it.second.second }.average()
        return ok(JSONObject().put("ord", ord).put("einkunn", overall).put("texti", reference))
    }

    /** Echoes what was heard and asks for more; the situation ends with the learner's third turn. */
    private fun converse(request: JSONObject): Reply {
        val heard = transcript
        val audio = Base64.getDecoder().decode(request.getString("wav"))
        // Nothing heard: an empty stream, which the app reports as an incomplete turn.
        if (silent(samples(audio)) || heard.isBlank()) return Reply(200, type = NDJSON)
        val history = request.getJSONArray("samtal")
        val earlierTurns = (0 until history.length()).count { i ->
            val entry = history.getJSONObject(i)
            entry.optString("role") == "user" && !(i == 0 && entry.optString("content") == OPENER)
        }
        val reply = "Du sagde: $heard. Fortæl mig mere."
        val lines = listOf(
            JSONObject().put("t", "heyrt").put("framburdur", JSONObject().put("texti", heard)),
            JSONObject().put("t", "hljod").put("mal", "da").put("texti", reply)
                .put("mp3", Base64.getEncoder().encodeToString(speak(reply, request.optString("voice")))),
            JSONObject().put("t", "svar").put(
                "svar",
                JSONObject()
                    .put("malNemanda", "da")
                    .put("skildi", heard)
                    .put("svar", reply)
                    .put("thyding", "Þú sagðir: $heard. Segðu mér meira.")
                    .put("islenska", JSONObject.NULL)
                    .put("leidrettingar", JSONArray())
                    .put("tillogur", JSONArray().put(JSONObject().put("da", "Kan du sige det igen?").put("is", "Geturðu sagt þetta aftur?")))
                    .put("adstaeduLokid", earlierTurns + 1 >= 3),
            ),
        )
        return Reply(200, lines.joinToString("") { "$it\n" }.toByteArray(), NDJSON)
    }

    /** Says plainly that it is a stand-in, with one example built from the question's last word. */
    private fun answer(request: JSONObject): Reply {
        val question = request.getString("spurning").trim()
        if (question.isEmpty()) return failure(400, "invalid_question")
        val word = question.split(Regex("\\s+")).last().trim { !it.isLetterOrDigit() }.ifEmpty { question }
        return ok(
            JSONObject()
                .put("svar", "Um „$question“: hér svarar staðgengill, ekki kennari. Dæmið sýnir orðið í setningu.")
                .put("daemi", JSONArray().put(JSONObject().put("da", "Hvad betyder $word?").put("is", "Hvað þýðir $word?").put("framburdur", JSONObject.NULL)))
                .put("flokkur", "ord"),
        )
    }

    // ---- Audio ----

    private fun speak(text: String, voice: String): ByteArray = espeak(
        when (voice) {
            "da-DK-ChristelNeural" -> "da+f3"
            "da-DK-JeppeNeural" -> "da+m3"
            else -> "da"
        },
        text,
    )

    /** WAV bytes from espeak-ng; the text is one argument, after "--" so it is never read as an option. */
    private fun espeak(voice: String, text: String): ByteArray {
        val process = ProcessBuilder("espeak-ng", "-v", voice, "--stdout", "--", text)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val wav = process.inputStream.use { it.readBytes() }
        check(process.waitFor() == 0 && wav.isNotEmpty()) { "espeak-ng failed" }
        return wav
    }

    /** PCM16 little-endian samples after the 44-byte WAV header. */
    private fun samples(wav: ByteArray): ShortArray {
        if (wav.size <= 44) return ShortArray(0)
        val buffer = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray((wav.size - 44) / 2) { buffer.short }
    }

    private fun rms(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
        if (to <= from) return 0.0
        var sum = 0.0
        for (i in from until to) sum += samples[i].toDouble() * samples[i]
        return sqrt(sum / (to - from))
    }

    private fun silent(samples: ShortArray) = rms(samples) < SILENCE

    // ---- Helpers ----

    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())
    private fun failure(status: Int, code: String) = Reply(status, JSONObject().put("error", code).toString().toByteArray())
    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).toHex()
    private fun sha256Hex(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).toHex()
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private companion object {
        const val SILENCE = 100.0
        const val NDJSON = "application/x-ndjson"
        const val OPENER = "(Samtalið hefst.)"
    }
}
