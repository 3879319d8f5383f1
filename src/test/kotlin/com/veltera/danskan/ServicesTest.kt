/*
 * Exercises the error paths of the auth, speech, billing, feedback and stream code over Scripted.
 * Scripted is a transport that replays queued replies by URL suffix. Sessions are kept in Memory
 * and the clock is fixed at now. Each service shares one transport with its AuthRepository, so the
 * queued replies must follow the order of requests. For example, a speech 401 must be followed by
 * a refresh and then a second speech call. The asserted messages are the texts the services put in
 * ServiceFailure.
 */
package com.veltera.danskan

import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.auth.Session
import com.veltera.danskan.auth.SessionStorage
import com.veltera.danskan.network.CreemBillingService
import com.veltera.danskan.network.FeedbackService
import com.veltera.danskan.network.Request
import com.veltera.danskan.network.Response
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.SpeechService
import com.veltera.danskan.network.Transport
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Error paths of the services the jobs rest on, over a transport that answers as scripted. */
class ServicesTest {
    /**
     * In-memory SessionStorage, so each test can check what the repository saved or cleared.
     */
    private class Memory(var stored: Session?) : SessionStorage {
        override fun load() = stored
        override fun save(session: Session) { stored = session }
        override fun clear() { stored = null }
    }

    /** Answers each request with the next reply queued for the first route its URL ends with. */
    private class Scripted(vararg replies: Pair<String, Response>) : Transport {
        val queue = replies.toMutableList()
        val sent = mutableListOf<Request>()
        override suspend fun send(request: Request): Response {
            sent += request
            // first throws NoSuchElementException when no queued route matches, so an unexpected
            // request fails the test.
            val next = queue.first { request.url.endsWith(it.first) }
            // Removed after use, so the next request to the same route gets the next reply.
            queue.remove(next)
            return next.second
        }
    }

    private fun json(status: Int, body: String) = Response(status, body.toByteArray())
    /**
     * A successful refresh body: new tokens a2 and r2, a one-hour expiry, and a user id that
     * defaults to u1.
     */
    private fun tokens(user: String = "u1") = json(200, """{"access_token":"a2","refresh_token":"r2","expires_in":3600,"user":{"id":"$user"}}""")
    private val now = 1_000_000L

    private fun auth(transport: Transport, storage: SessionStorage) = AuthRepository("https://b", "key", storage, transport) { now }

    @Test
    fun tokenIsRenewedNearExpiryAndARefusedRefreshSignsOut() = runBlocking {
        // The token is still valid for 45 s, yet token() refreshes: 45 s is close enough to expiry
        // to renew early.
        val storage = Memory(Session("u1", "a1", "r1", expiresAt = now + 45_000))
        val transport = Scripted("refresh_token" to tokens(), "refresh_token" to json(400, "{}"))
        val repository = auth(transport, storage)
        assertEquals("a2", repository.token())
        assertEquals("a2", storage.stored?.accessToken)
        // A forced refresh answered with 400 signs out. Both the in-memory session and the stored
        // one are cleared.
        val refused = assertThrows(ServiceFailure::class.java) { runBlocking { repository.token(forceRefresh = true) } }
        assertEquals("Innskráningin er útrunnin. Skráðu þig aftur inn með Google.", refused.message)
        assertNull(repository.session)
        assertNull(storage.stored)
    }

    @Test
    fun failedRefreshKeepsSessionAndAnotherUserIsRefused() = runBlocking {
        val storage = Memory(Session("u1", "a1", "r1", expiresAt = now))
        // A 500 keeps the session (r1 is still there), and a refresh that returns user u2 is
        // refused while u1 stays stored.
        val repository = auth(Scripted("refresh_token" to json(500, ""), "refresh_token" to tokens("u2")), storage)
        assertThrows(ServiceFailure::class.java) { runBlocking { repository.token() } }
        assertEquals("r1", repository.session?.refreshToken)
        assertThrows(ServiceFailure::class.java) { runBlocking { repository.token() } }
        assertEquals("u1", storage.stored?.userId)
    }

    @Test
    fun speechRetriesOnceAfter401AndNamesTheFailure() = runBlocking {
        val storage = Memory(Session("u1", "a1", "r1", expiresAt = now + 3_600_000))
        // The queue order is a 401 on speech, a refresh, a 200 retry, then a 429 on the next
        // speak.
        val transport = Scripted("rodd" to json(401, ""), "refresh_token" to tokens(), "rodd" to Response(200, byteArrayOf(1)), "rodd" to json(429, ""))
        val speech = SpeechService("https://b", auth(transport, storage), transport)
        speech.speak("Hej", com.veltera.danskan.network.Voice.JEPPE)
        assertEquals("Bearer a2", transport.sent.last().headers["Authorization"])
        val busy = assertThrows(ServiceFailure::class.java) { runBlocking { speech.speak("Hej", com.veltera.danskan.network.Voice.JEPPE) } }
        // No refresh is queued for this 429. A refresh attempt would throw NoSuchElementException
        // instead of ServiceFailure, so the busy failure comes without one.
        assertEquals("Talþjónustan er upptekin. Bíddu augnablik og reyndu aftur.", busy.message)
    }

    @Test
    fun billingMapsErrorCodesAndRefusesForeignCheckoutPages() = runBlocking {
        val storage = Memory(Session("u1", "a1", "r1", expiresAt = now + 3_600_000))
        val transport = Scripted(
            "checkout" to json(409, """{"error":"already_owned"}"""),
            "checkout" to json(200, """{"url":"https://checkout.example.com/pay"}"""),
        )
        val billing = CreemBillingService("https://b", auth(transport, storage), transport)
        val owned = assertThrows(ServiceFailure::class.java) { runBlocking { billing.checkout("base") } }
        assertEquals("Þessi kaup eru þegar skráð á aðganginn þinn. Veldu Endurnýja aðgangsstöðu.", owned.message)
        // A checkout page the service does not accept, here on another host, is refused despite
        // status 200.
        val foreign = assertThrows(ServiceFailure::class.java) { runBlocking { billing.checkout("base") } }
        assertEquals("Greiðsluslóðin barst ekki rétt. Reyndu aftur.", foreign.message)
    }

    @Test
    fun feedbackCountsOnlyAConfirmedSend() = runBlocking {
        val storage = Memory(Session("u1", "a1", "r1", expiresAt = now + 3_600_000))
        val transport = Scripted("danskan-tilkynning" to json(200, """{"sent":false}"""), "danskan-tilkynning" to json(200, """{"sent":true}"""))
        val feedback = FeedbackService("https://b", auth(transport, storage), transport)
        // A 200 that reports sent:false still fails; only sent:true returns normally.
        assertThrows(ServiceFailure::class.java) { runBlocking { feedback.send(JSONObject().put("texti", "x")) } }
        feedback.send(JSONObject().put("texti", "x"))
    }

    @Test
    fun streamPassesLinesOnlyFromASuccess() = runBlocking {
        val lines = mutableListOf<String>()
        val ok = Scripted("x" to json(200, "a\r\n\n b \nc"), "x" to json(500, "d\n"))
        // Scripted overrides only send, so stream here is Transport's own, working on top of send.
        ok.stream(Request("https://b/x", ByteArray(0), emptyMap())) { lines += it }
        // CRLF and LF both end a line, and the blank line is dropped. Spaces inside a line are
        // kept.
        assertEquals(listOf("a", " b ", "c"), lines)
        assertEquals(500, ok.stream(Request("https://b/x", ByteArray(0), emptyMap())) { lines += it }.status)
        // The 500 reply returns its status but passes no lines, so the count stays at 3.
        assertEquals(3, lines.size)
    }
}
