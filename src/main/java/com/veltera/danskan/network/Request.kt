package com.veltera.danskan.network

/** One POST: the body goes to [url] with [headers]. */
class Request(val url: String, val body: ByteArray, val headers: Map<String, String>)
