package com.veltera.danskan.auth

/** Signed-in user session. */
data class Session(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
)
