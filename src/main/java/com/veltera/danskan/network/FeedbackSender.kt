/*
 * Declares a suspending send of a JSON body that may throw ServiceFailure.
 */
package com.veltera.danskan.network

import org.json.JSONObject

interface FeedbackSender {
    @Throws(ServiceFailure::class)
    suspend fun send(body: JSONObject)
}
