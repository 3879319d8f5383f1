/*
 * Defines one spoken attempt as start, which may throw ServiceFailure, then a suspending finish
 * that returns the Recording, with cancel to abandon it.
 */
package com.veltera.danskan.audio

import com.veltera.danskan.network.ServiceFailure
import kotlin.jvm.Throws

/** Records one spoken attempt. */
public interface AudioCapture {
    @Throws(ServiceFailure::class)
    public fun start()

    public suspend fun finish(): Recording

    public fun cancel()
}
