package com.veltera.danskan.network

/** Any status comes back as a response, with whatever body the server sent. */
class Response(val status: Int, val body: ByteArray)
