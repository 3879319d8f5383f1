/*
 * Sends a JSON feedback body to a backend function through the injected transport, authorized by a
 * bearer token from the auth repository. The public send encodes and size-checks the body, calls
 * the private overload, and raises ServiceFailure when the result is unconfirmed. The private
 * overload builds each request and forces a token refresh only on the retry.
 */
package com.veltera.danskan.network

import com.veltera.danskan.auth.AuthRepository
import org.json.JSONObject

class FeedbackService(
    private val baseUrl: String,
    private val auth: AuthRepository,
    private val transport: Transport,
) : FeedbackSender {
    override suspend fun send(body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // This throws IllegalArgumentException before any network call once the UTF-8 size reaches
        // 4,000,000 bytes, so a body of exactly that size is rejected too.
        require(bytes.size < MAX_REQUEST_BYTES)

        // Retry once with a refreshed token when the first attempt is unauthorized.
        var response = send(bytes, refresh = false)
        if (response.status == 401) response = send(bytes, refresh = true)

        // Delivery counts only when a 2xx response confirms "sent": true;
        // an unparseable 2xx body counts as not delivered.
        val delivered = response.status in 200..299 && try {
            JSONObject(String(response.body, Charsets.UTF_8)).optBoolean("sent", false)
        } catch (e: Exception) {
            false
        }
        if (!delivered) throw ServiceFailure(
            "Sendingin var ekki sta\u00f0fest. Athugasemdin er enn h\u00e9r; h\u00fan g\u00e6ti hafa borist \u00fe\u00f3tt svari\u00f0 vanti. \u00de\u00fa getur reynt aftur e\u00f0a sent \u00e1 hello@app.example."
        )
    }

    private suspend fun send(bytes: ByteArray, refresh: Boolean): Response {
        // The token is read on every call, so the retry uses whatever forceRefresh returns.
        return transport.send(Request(
            url = "$baseUrl/functions/v1/$FUNCTION",
            body = bytes,
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer ${auth.token(forceRefresh = refresh)}",
            ),
        ))
    }

    private companion object {
        const val FUNCTION = "danskan-tilkynning"
        const val MAX_REQUEST_BYTES = 4_000_000
    }
}
