package com.veltera.danskan.auth

/** Google id_token together with the raw nonce whose hash was sent with the request. */
data class GoogleToken(val idToken: String, val rawNonce: String)
