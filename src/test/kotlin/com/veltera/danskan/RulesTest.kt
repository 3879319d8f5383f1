/*
 * Unit tests, without Android, for the pure rules in the practice package. They cover how a
 * sentence is scored and passed, and how a one-word retry merges into an assessment. They also
 * cover when progress counts a completion, and which levels billing and progress open. The rest
 * cover how reviews are queued and stepped, and what a report attaches. Each test builds values
 * directly and checks the results with worked numbers.
 */
package com.veltera.danskan

import com.veltera.danskan.practice.AssessedWord
import com.veltera.danskan.practice.Assessment
import com.veltera.danskan.practice.BillingAccess
import com.veltera.danskan.practice.ConversationResult
import com.veltera.danskan.practice.Curriculum
import com.veltera.danskan.practice.FeedbackSnapshot
import com.veltera.danskan.practice.LevelAccess
import com.veltera.danskan.practice.PracticeProgress
import com.veltera.danskan.practice.ReviewItem
import com.veltera.danskan.practice.SentenceScoring
import com.veltera.danskan.practice.StudyData
import com.veltera.danskan.practice.StudyExample
import com.veltera.danskan.practice.WordRetry
import com.veltera.danskan.practice.earnedLevels
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that scoring, progress, access, review and reports follow. */
class RulesTest {
    /**
     * The error type defaults to "None", used for a normally heard word. Only the retry test
     * passes another value.
     */
    private fun word(text: String, score: Double, error: String = "None") = AssessedWord(text, score, error)

    @Test
    fun scoringSkipsShortWordsAndTheLearnersName() {
        val scoring = SentenceScoring("Jeg hedder Åse og er ny.", learnerName = "Ase")
        val words = listOf(word("Jeg", 90.0), word("hedder", 80.0), word("Åse", 10.0), word("og", 5.0), word("er", 0.0), word("ny", 0.0))
        // Only Jeg and hedder count: Åse matches learnerName "Ase", and og, er and ny have two
        // letters. The score is (90 + 80) / 2 = 85.
        assertEquals(85.0, scoring.score(words)!!, 0.001)
        assertTrue(scoring.passed(words))
        // Dropping hedder fails the sentence even though the remaining counted word scores 90. A
        // missing counted word fails it whatever the average.
        assertFalse(scoring.passed(words.filter { it.text != "hedder" }))
        // 101 is out of range, and score returns null rather than a number.
        assertNull(SentenceScoring("Tak").score(listOf(word("Tak", 101.0))))
    }

    @Test
    fun retryReplacesOnlyTheTargetWord() {
        // The target is the lowest-scoring counted word: forstår at 20 rather than ikke at 30.
        val retry = WordRetry(Assessment("", listOf(word("Jeg", 90.0), word("forstår", 20.0), word("ikke", 30.0))), SentenceScoring("Jeg forstår ikke."))
        assertEquals("forstår", retry.target)
        // Rejected: the reply lacks the target word.
        assertFalse(retry.apply(Assessment("", listOf(word("ikke", 95.0)))))
        // Also rejected: besides the target, the reply holds another counted word.
        assertFalse(retry.apply(Assessment("", listOf(word("forstår", 95.0), word("ikke", 95.0)))))
        // Accepted even with a capital F and an inserted "øh". The target then moves on to ikke,
        // the next lowest, while words[1] keeps the original lowercase text.
        assertTrue(retry.apply(Assessment("", listOf(word("Forstår", 95.0), word("øh", 50.0, "Insertion")))))
        assertEquals("ikke", retry.target)
        assertEquals("forstår", retry.words[1].text)
    }

    @Test
    fun progressCountsPerfectRunsAndConversationsOnce() {
        val done = PracticeProgress().recordResult("a", 0, true).recordResult("a", 2, false).finish("a", listOf(0, 2))
        assertEquals(0, done.completions["a"] ?: 0)
        val perfect = PracticeProgress().recordResult("a", 0, true).finish("a", listOf(0))
        assertEquals(1, perfect.completions["a"])
        // Finishing the same run again returns an equal progress, so a completion is counted once.
        assertEquals(perfect, perfect.finish("a", listOf(0)))
        // One completion of a and none of b gives 25.
        assertEquals(25, perfect.percent(listOf("a", "b")))
        val talk = ConversationResult("c1", "s", 65.0, null, 1, listOf(StudyExample("hej", "hæ")))
        // Adding the same conversation twice gives an equal progress. No completion appears under
        // "s", and the example text "hej" is queued for review.
        val talked = PracticeProgress().withConversation(talk)
        assertEquals(talked, talked.withConversation(talk))
        assertEquals(null, talked.completions["s"])
        assertEquals(listOf("hej"), talked.study.reviews.map { it.text })
    }

    @Test
    fun levelAccessFollowsSubscriptionPurchaseAndProgress() {
        val now = 1_000L
        // Paid until one millisecond after now, with {2} as the set of bought levels.
        // basePaidUntil = now below therefore counts as expired.
        val paid = BillingAccess("live", now + 1, setOf(2), previewAccess = false, checkoutEnabled = true, customerIds = emptyList())
        assertEquals(LevelAccess.OPEN, paid.level(1, setOf(1), false, now))
        // Level 2 is bought but not earned (earned set {1}), so progress is what is missing. Level
        // 3 is earned but not bought.
        assertEquals(LevelAccess.NEED_PROGRESS, paid.level(2, setOf(1), false, now))
        assertEquals(LevelAccess.NEED_PURCHASE, paid.level(3, setOf(1, 2, 3), false, now))
        assertEquals(LevelAccess.NEED_SUBSCRIPTION, paid.copy(basePaidUntil = now).level(1, setOf(1), false, now))
        // A "test" environment refuses even with a future paid date.
        assertEquals(LevelAccess.NEED_SUBSCRIPTION, paid.copy(environment = "test").level(1, setOf(1), false, now))
        // With previewAccess and the third argument both true, level 3 opens with no subscription
        // date and no purchase.
        assertEquals(LevelAccess.OPEN, paid.copy(basePaidUntil = null, previewAccess = true).level(3, setOf(1), true, now))

        val curriculum = Curriculum.parse(File("src/main/assets/curriculum.json").readText())
        val levelOne = curriculum.exercises.filter { exercise -> curriculum.categories.any { it.id == exercise.category && it.level == 1 } }
        // Every level-1 exercise but the first gets two completions.
        val mostly = levelOne.drop(1).fold(PracticeProgress()) { progress, exercise -> progress.copy(completions = progress.completions + (exercise.id to 2)) }
        // That is enough to earn level 2 although one level-1 exercise is still undone.
        assertEquals(setOf(1, 2), earnedLevels(curriculum, mostly, emptySet()))
        // With no progress, only levels in 1..3 are kept from the third argument: 3 is kept and 7
        // is dropped.
        assertEquals(setOf(1, 3), earnedLevels(curriculum, PracticeProgress(), setOf(3, 7)))
    }

    @Test
    fun reviewsQueueOnceAndStepThroughTheirIntervals() {
        // One day is 86,400,000 ms.
        val day = 24L * 60 * 60 * 1000
        // Text is trimmed, a repeat of "hej" is dropped and blank text is ignored, leaving one
        // review.
        val data = StudyData().queue(" hej ", null, 0).queue("hej", "x", 0).queue("  ", null, 0)
        assertEquals(listOf("hej"), data.reviews.map { it.text })
        // An item queued at 0 comes due one day later: not yet at day - 1, but at day.
        assertEquals(emptyList<ReviewItem>(), data.due(day - 1))
        val item = data.due(day).single()
        // A pass moves step 0 to 1. A fail at step 2 resets to 0, and a pass at step 3 removes the
        // item.
        assertEquals(1, data.reviewed(item, true, day).reviews.single().step)
        assertEquals(0, data.reviewed(item.copy(step = 2), false, day).reviews.single().step)
        assertTrue(data.reviewed(item.copy(step = 3), true, day).reviews.isEmpty())
        // Items are queued at -1 to -8 ms. due returns at most six, earliest queued first, so "orð
        // 8" at -8 leads.
        val many = (1..8).fold(StudyData()) { acc, i -> acc.queue("orð $i", null, -i.toLong()) }
        assertEquals(6, many.due(day).size)
        assertEquals("orð 8", many.due(day).first().text)
    }

    @Test
    fun reportCarriesTheRecordingOnlyWhenChosen() {
        val snapshot = FeedbackSnapshot(exercise = "Kynning", voice = "Freja", speed = 0.75f, audio = byteArrayOf(1, 2))
        val without = snapshot.payload("", includeAudio = false, "1", "d")
        assertEquals(1, without.getJSONArray("vidhengi").length())
        // Speed 0.75f appears in the text as 75%.
        assertTrue(without.getString("texti").contains("Hraði: 75%"))
        assertEquals(2, snapshot.payload("", includeAudio = true, "1", "d").getJSONArray("vidhengi").length())
        // An empty audio array adds no attachment even when audio is chosen.
        assertEquals(1, snapshot.copy(audio = ByteArray(0)).payload("", includeAudio = true, "1", "d").getJSONArray("vidhengi").length())
    }
}
