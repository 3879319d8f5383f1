package com.veltera.danskan.network

import java.io.ByteArrayInputStream
import java.io.IOException

/** The single HTTP seam. */
interface Transport {
    suspend fun send(request: Request): Response

    /** Sends the request and, on success, passes each event line of the body to [receive].
     *  The default buffers the whole body before emitting its lines. */
    @Throws(ServiceFailure::class, IOException::class)
    suspend fun stream(request: Request, receive: suspend (String) -> Unit): Response {
        // Lines are emitted only for 2xx responses. Other statuses are returned unread for the
        // caller to handle.
        val response = send(request)
        if (response.status in 200..299) {
            ByteArrayInputStream(response.body).use { stream -> readEventLines(stream, receive) }
        }
        return response
    }
}
