package com.veltera.danskan.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's [Transport]: POSTs over HTTP(S), the scheme taken from the request's URL. */
class HttpsTransport : Transport {
    override suspend fun send(request: Request): Response = withContext(Dispatchers.IO) {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(request.body) }
            val status = connection.responseCode
            // A non-2xx status is answered, not thrown: its body comes from the error stream.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            Response(status, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }
}
