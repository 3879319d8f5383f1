package com.veltera.danskan.auth

import com.veltera.danskan.network.Request
import com.veltera.danskan.network.Response
import com.veltera.danskan.network.ServiceFailure
import com.veltera.danskan.network.Transport

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Owns the account session. A Google ID token is exchanged for an access token, which is later
 * renewed with the session's refresh token.
 */
class AuthRepository(
    private val baseUrl: String,
    private val publishableKey: String,
    private val storage: SessionStorage,
    private val transport: Transport,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** The restored session, or null when signed out. */
    var session: Session? = storage.load()
        private set

    // Sign-in, refresh and sign-out run one at a time so a refresh token is never used by two
    // concurrent refresh calls.
    private val mutex = Mutex()

    /** Convert the Google ID token into an account session. */
    suspend fun signIn(idToken: String, nonce: String) = mutex.withLock {
        require(idToken.isNotBlank() && nonce.isNotBlank())
        val body = JSONObject()
            .put("provider", "google")
            .put("id_token", idToken)
            .put("nonce", nonce)
        val response = send("token?grant_type=id_token", body)
        if (response.status !in 200..299) {
            throw ServiceFailure("Ekki tókst að staðfesta Google-innskráninguna. Reyndu aftur.")
        }
        val fresh = decode(response.body)
        // Saved before it is assigned, so a failed save leaves the in-memory session unchanged.
        storage.save(fresh)
        session = fresh
    }

    /**
     * A usable access token. Throws when there is no account; renews the token when forced or when
     * it expires within a minute.
     */
    suspend fun token(forceRefresh: Boolean = false): String = mutex.withLock {
        val current = session ?: throw ServiceFailure("Skráðu þig inn með Google til að æfa tal.")
        // Renews when expiry is within a minute. For example, 45_000 ms left triggers a refresh,
        // and 90_000 ms returns the current token.
        if (!forceRefresh && current.expiresAt - now() > 60_000) return current.accessToken

        val body = JSONObject().put("refresh_token", current.refreshToken)
        val response = send("token?grant_type=refresh_token", body)
        if (response.status in listOf(400, 401, 403)) {
            // A rejected refresh token cannot recover, so the dead session is cleared.
            storage.clear()
            session = null
            throw ServiceFailure("Innskráningin er útrunnin. Skráðu þig aftur inn með Google.")
        }
        // Other failures, such as 500, keep the session so a later call can retry the same refresh
        // token.
        if (response.status !in 200..299) {
            throw ServiceFailure("Náði ekki sambandi við innskráningarþjónustuna. Reyndu aftur.")
        }
        val renewed = decode(response.body)
        // A renewed session for a different user is refused before it is saved, so the stored
        // session stays as it was.
        if (renewed.userId != current.userId) throw ServiceFailure("Ekki tókst að staðfesta aðganginn.")
        storage.save(renewed)
        session = renewed
        return renewed.accessToken
    }

    /**
     * Forget this device's account session only, using a local-scope logout.
     */
    suspend fun signOut() = mutex.withLock {
        val accessToken = session?.accessToken
        // The session is cleared before the logout call, so this device is signed out even if that
        // call fails or is cancelled. The access token is read first because the call still needs
        // it.
        storage.clear()
        session = null
        if (accessToken != null) {
            try {
                send("logout?scope=local", JSONObject(), accessToken = accessToken)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The local clear is authoritative; a failed logout call is ignored.
            }
        }
    }

    private fun decode(bytes: ByteArray): Session = try {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        val user = root.getJSONObject("user")
        val userId = user.getString("id")
        val accessToken = root.getString("access_token")
        val refreshToken = root.getString("refresh_token")
        val expiresIn = root.getDouble("expires_in")
        // Anonymous users and lifetimes outside 1 second to 1 day are rejected as invalid
        // responses.
        require(
            userId.isNotBlank() && accessToken.isNotBlank() && refreshToken.isNotBlank() &&
                !user.optBoolean("is_anonymous", false) && expiresIn.isFinite() &&
                expiresIn in 1.0..86_400.0,
        )
        // expires_in is in seconds. For example, 3600 gives now() + 3_600_000 ms.
        Session(userId, accessToken, refreshToken, expiresAt = now() + (expiresIn * 1_000).toLong())
    } catch (error: Exception) {
        throw ServiceFailure("Ógilt svar frá innskráningarþjónustunni. Reyndu aftur.")
    }

    private suspend fun send(path: String, body: JSONObject, accessToken: String? = null): Response =
        transport.send(
            Request(
                url = "$baseUrl/auth/v1/$path",
                body = body.toString().toByteArray(Charsets.UTF_8),
                headers = mapOf(
                    "apikey" to publishableKey,
                    "Content-Type" to "application/json",
                ) + (accessToken?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()),
            ),
        )
}
