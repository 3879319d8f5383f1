package com.veltera.danskan.network

import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Reads [input] as UTF-8 and passes each non-blank line, without a trailing carriage return,
 * to [receive]. Checks for cancellation before every chunk and fails when the whole stream or
 * a single line grows too large.
 */
@Throws(ServiceFailure::class, IOException::class)
internal suspend fun readEventLines(input: InputStream, receive: suspend (String) -> Unit) {
    val reader = input.reader(Charsets.UTF_8)
    val buffer = CharArray(DEFAULT_BUFFER_SIZE)
    val builder = StringBuilder()
    var consumed = 0
    while (true) {
        // Before each blocking read, so cancellation stops further chunks.
        currentCoroutineContext().ensureActive()
        val read = reader.read(buffer)
        if (read < 0) break
        consumed += read
        // Counts characters, not bytes: 16,777,216 in total. Checked before the chunk is split, so
        // none of its lines are delivered.
        if (consumed > 16_777_216) {
            throw ServiceFailure("Svarið var of stórt. Reyndu aftur.")
        }
        for (index in 0 until read) {
            val character = buffer[index]
            if (character == '\n') {
                // Blank lines are skipped; a lone "\r" is blank too, so it never reaches receive.
                if (builder.isNotBlank()) receive(builder.toString().removeSuffix("\r"))
                builder.setLength(0)
            } else {
                builder.append(character)
                if (builder.length > 8_388_608) {
                    throw ServiceFailure("Svarið var of stórt. Reyndu aftur.")
                }
            }
        }
    }
    // The last line may lack a trailing newline.
    if (builder.isNotBlank()) receive(builder.toString().removeSuffix("\r"))
}
