/*
 * Exchanges JSON with a remote billing endpoint through the injected transport, always sending a
 * bearer token from the auth repository. access, checkout and portal all go through call. call
 * sends the request via send and retries once with a forced token refresh after a 401. It turns
 * error codes into user-facing messages and requires a JSON object reply on success. checkout and
 * portal then pass the reply through providerUrl, which returns only https URLs on a fixed set of
 * hosts.
 */
package com.veltera.danskan.network

import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.practice.BillingAccess
import java.net.URI
import java.time.Instant
import org.json.JSONObject

class CreemBillingService(
    private val baseUrl: String,
    private val auth: AuthRepository,
    private val transport: Transport,
) : BillingService {

    /**
     * Failures thrown by call propagate unchanged. Any missing or mistyped field, bad timestamp or
     * rejected customer id inside the parse is replaced by one generic ServiceFailure.
     */
    override suspend fun access(): BillingAccess {
        val json = call("access")
        return runCatching {
            val owned = json.getJSONArray("ownedCourses")
            val customerIds = json.getJSONArray("customerIds")
            val environment = json.getString("environment")
            // org.json's isNull is true for both an absent key and an explicit null. Otherwise an
            // ISO-8601 instant ending in Z is parsed and converted to epoch milliseconds.
            val basePaidUntil = if (json.isNull("basePaidUntil")) {
                null
            } else {
                Instant.parse(json.getString("basePaidUntil")).toEpochMilli()
            }
            BillingAccess(
                environment = environment,
                basePaidUntil = basePaidUntil,
                ownedCourses = (0 until owned.length()).map(owned::getInt).toSet(),
                previewAccess = json.getBoolean("previewAccess"),
                checkoutEnabled = json.getBoolean("checkoutEnabled"),
                customerIds = (0 until customerIds.length()).map { index ->
                    customerIds.getString(index).also {
                        // Each id must be "cust_" followed by 1 to 100 ASCII letters or digits, so
                        // "cust_" alone or an id containing a hyphen fails the whole access call.
                        require(it.matches(Regex("cust_[A-Za-z0-9]{1,100}")))
                    }
                },
            )
        }.getOrElse { throw ServiceFailure("Ekki tókst að staðfesta áskriftina. Reyndu að endurnýja aðgangsstöðuna.") }
    }

    override suspend fun checkout(sku: String): String {
        // Any other SKU throws IllegalArgumentException before a token is requested or anything is
        // sent.
        require(sku in setOf("base", "course2", "course3"))
        val response = call("checkout", JSONObject().put("sku", sku))
        return providerUrl(response)
    }

    override suspend fun portal(customerId: String): String {
        val response = call("portal", JSONObject().put("customerId", customerId))
        return providerUrl(response)
    }

    @Throws(ServiceFailure::class)
    private suspend fun call(path: String, body: JSONObject = JSONObject()): JSONObject {
        var response = send(path, body, forceRefresh = false)
        // Retry once with a refreshed token when the session was rejected.
        if (response.status == 401) response = send(path, body, forceRefresh = true)
        // The body is decoded as UTF-8. A non-object body gives null, which selects the generic
        // error message or the invalid-reply failure below.
        val json = runCatching { JSONObject(response.body.decodeToString()) }.getOrNull()
        // Only the latest response counts here, so a second 401 after the refresh falls into the
        // error mapping.
        if (response.status !in 200..299) {
            // optString yields an empty string for a missing code, which lands in the generic
            // branch. The two pending-checkout codes share one message.
            val message = when (json?.optString("error")) {
                "subscription_required" -> "Virk grunnáskrift þarf að vera til staðar áður en viðbótarnámskeið er keypt."
                "already_owned" -> "Þessi kaup eru þegar skráð á aðganginn þinn. Veldu Endurnýja aðgangsstöðu."
                "checkout_not_open" -> "Kaup verða opnuð þegar lokaúttekt lýkur."
                "test_access_required" -> "Android-útgáfan er enn í lokaðri prófun. Hafðu samband við hello@vendor.example."
                "checkout_pending" -> "Fyrri kauptilraun er enn óstaðfest. Hafðu samband við hello@vendor.example áður en þú reynir ný kaup."
                "checkout_unconfirmed" -> "Fyrri kauptilraun er enn óstaðfest. Hafðu samband við hello@vendor.example áður en þú reynir ný kaup."
                "sign_in_required" -> "Skráðu þig aftur inn með Google til að staðfesta aðganginn."
                else -> "Náði ekki að staðfesta áskriftina. Athugaðu nettenginguna og reyndu aftur."
            }
            throw ServiceFailure(message)
        }
        return json ?: throw ServiceFailure("Ógilt svar frá greiðsluþjónustunni. Reyndu aftur.")
    }

    /**
     * The token is fetched on every send, so the retry in call asks auth for a refreshed one.
     */
    private suspend fun send(path: String, body: JSONObject, forceRefresh: Boolean): Response =
        transport.send(
            Request(
                url = "$baseUrl/functions/v1/danskan-billing/$path",
                body = body.toString().toByteArray(),
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer ${auth.token(forceRefresh)}",
                ),
            ),
        )

    @Throws(ServiceFailure::class)
    private fun providerUrl(data: JSONObject): String =
        runCatching {
            val uri = URI(data.getString("url"))
            // A port of -1 means the URI names no explicit port. Hosts are compared exactly and
            // case-sensitively, so any other subdomain is rejected.
            require(
                uri.scheme == "https" &&
                    uri.userInfo == null &&
                    uri.port == -1 &&
                    uri.host in setOf("creem.io", "www.creem.io", "checkout.creem.io")
            )
            uri.toString()
        }.getOrElse { throw ServiceFailure("Greiðsluslóðin barst ekki rétt. Reyndu aftur.") }
}
