/*
 * Models one pass through a practice quiz as an immutable state value, where each action returns a
 * new copy. The create function builds the items from an Exercise, and the result depends on the
 * exercise kind. The caller then alternates calls: answer records a choice and may reveal the
 * result, and next moves to the following item only after a reveal. Score counts only answers that
 * were correct on the first try.
 */
package com.veltera.danskan.practice

import kotlin.random.Random

data class QuizRun(
    val items: List<QuizItem>,
    val allowSecondTry: Boolean = false,
    val index: Int = 0,
    val heard: Boolean = false,
    val selected: String? = null,
    val secondTry: Boolean = false,
    val revealed: Boolean = false,
    val firstCorrect: Int = 0
) {
    val finished get() = index >= items.size
    val item get() = items[index]
    /**
     * Percentage of items answered correctly on the first try, for example 7 of 10 gives 70.0; an
     * empty run scores 0.0 rather than dividing by zero.
     */
    val score get() = if (items.isEmpty()) 0.0 else 100.0 * firstCorrect / items.size

    fun answer(value: String): QuizRun {
        // The answer is ignored when the run is finished, the item is already revealed, or the
        // value is not one of the options. A listening item also ignores it until heard is true.
        if (finished || revealed || value !in item.options || item.listening && !heard) return this
        val correct = value == item.answer
        val nextFirst = firstCorrect + if (correct && !secondTry) 1 else 0
        // With second tries allowed, a first wrong answer hides the result and clears heard, so a
        // listening item must be heard again. The second answer always reveals, whether right or
        // wrong.
        val retry = !correct && !secondTry && allowSecondTry
        return copy(
            heard = if (retry) false else heard,
            selected = value,
            secondTry = retry,
            revealed = correct || secondTry || !allowSecondTry,
            firstCorrect = nextFirst
        )
    }

    /**
     * Does nothing until the current item is revealed, so an item cannot be skipped unanswered.
     */
    fun next() = if (!revealed || finished) this else copy(
        index = index + 1,
        heard = false,
        selected = null,
        secondTry = false,
        revealed = false
    )

    companion object {
        fun create(exercise: Exercise, random: Random = Random.Default): QuizRun = when (exercise.kind) {
            "listening" -> QuizRun(
                exercise.questions.map {
                    QuizItem(
                        it.danish,
                        it.prompt,
                        it.answer,
                        (it.alternatives + it.answer).shuffled(random),
                        true,
                        it.explanation
                    )
                },
                allowSecondTry = true
            )
            "quiz" -> {
                // Pairs marked with the placeholder are dropped, and only the first pair for each
                // Danish text is kept.
                val pairs = exercise.pairs
                    .filterNot { "[nafn]" in it.danish }
                    .distinctBy { it.danish }
                // Draws at most 10 pairs. Mode 0 also marks the item as listening.
                val items = pairs.shuffled(random).take(10).map { pair ->
                    // 0: listen and pick the meaning, 1: translate from Danish, 2: translate into Danish
                    val mode = random.nextInt(3)
                    val toDanish = mode == 2
                    val answer = if (toDanish) pair.danish else pair.icelandic
                    // Takes up to three distinct wrong options from the same language as the
                    // answer, adds the answer, and shuffles them. With few pairs, fewer options
                    // appear.
                    val options = (pairs.map { if (toDanish) it.danish else it.icelandic }
                        .distinct()
                        .filterNot { it == answer }
                        .shuffled(random)
                        .take(3) + answer).shuffled(random)
                    val prompt = if (mode == 0) "Hlustaðu. Hvað var sagt?" else buildString {
                        append(if (toDanish) "Hvernig segirðu þetta á dönsku?" else "Hvað þýðir þetta?")
                        append("\n")
                        append(if (toDanish) pair.icelandic else pair.danish)
                    }
                    QuizItem(pair.danish, prompt, answer, options, mode == 0, "${pair.danish}\n${pair.icelandic}")
                }
                // Throws if filtering left no usable pairs.
                require(items.isNotEmpty())
                QuizRun(items)
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
