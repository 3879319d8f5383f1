package com.veltera.danskan.practice

/**
 * Persist one hands-free attempt: only the learner's lines of a scripted exercise are accepted,
 * and the stored key is the exercise line key.
 */
fun PracticeProgress.withHandsfreeAttempt(attempt: HandsfreeAttempt): PracticeProgress {
    // Throws IllegalArgumentException for any non-scripted exercise or any index outside
    // learnerIndices, before anything is stored.
    require(
        attempt.exercise.kind == "scripted" &&
            attempt.exercise.learnerIndices.contains(attempt.index),
    )
    return assessed(
        key = attempt.exercise.key(attempt.index, attempt.learnerName),
        words = attempt.words,
        score = attempt.score,
    )
}

/**
 * Count a passed round: the completion count for [id] grows by one, capped at two.
 */
fun PracticeProgress.withHandsfreeRound(
    id: String,
    passed: Boolean,
): PracticeProgress {
    require(id.isNotBlank())
    // A failed round returns this same object, so completions stay unchanged.
    if (!passed) return this
    val next = (completions[id] ?: 0) + 1
    // Capped at two, so a third passed round leaves the count at 2.
    return copy(completions = completions + (id to next.coerceAtMost(2)))
}
