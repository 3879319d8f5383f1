package com.veltera.danskan.network

/** Available speech voices; [providerId] is the speech provider's voice name. */
enum class Voice(val displayName: String, val providerId: String) {
    /**
     * providerId is the provider's locale-prefixed voice name; displayName is separate.
     */
    FREJA("Freja", "da-DK-ChristelNeural"),
    JEPPE("Jeppe", "da-DK-JeppeNeural"),
}
